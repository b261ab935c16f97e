/*
 * Plain constants with no fields or methods; compare them with == or switch on them.
 */
package com.branevia.mobile.views;

/**
 * Which way a sign-in panel slides: forward to the next step or back to the previous one.
 */
public enum FlowDirection {
    FORWARD,
    BACK
}
