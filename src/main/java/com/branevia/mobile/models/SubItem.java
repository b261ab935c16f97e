package com.branevia.mobile.models;

import com.branevia.mobile.utils.PSubItem;

/**
 * A named group of ConfirmationItems in a history entry, filled by Gson from the keys "name" and
 * "items"; PSubItem holds the fields and getters.
 */
public class SubItem extends PSubItem<ConfirmationItem> {
}
