/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.branevia.mobile.activities;

public class IFZoneCashHistoryActivity {}
