/*
 * Plain constants with no fields or methods; compare them with == or switch on them.
 */
package com.branevia.mobile.transit.utils;

/**
 * When a route search is meant for: leave now, leave at a given time or arrive by a given time.
 */
public enum TimeMode {
    LEAVE_NOW,
    LEAVE_AT,
    ARRIVE_BY
}
