package com.branevia.mobile.models;

import com.branevia.mobile.utils.PConfirmationItem;

/**
 * A label/value line of a history entry or transit session, filled by Gson from the keys
 * "namelabel" and "namevalue"; PConfirmationItem holds the fields and getters.
 */
public class ConfirmationItem extends PConfirmationItem {
}
