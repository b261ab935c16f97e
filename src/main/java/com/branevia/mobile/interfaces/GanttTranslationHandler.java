/*
 * Single-method listener that receives the Gantt chart's current drag offsets in x and y.
 */
package com.branevia.mobile.interfaces;

/**
 * Told by the Gantt chart how far it has been dragged, so a view drawn beside it can follow.
 */
public interface GanttTranslationHandler {
    void ganttDidTranslate(float translationX, float translationY);
}
