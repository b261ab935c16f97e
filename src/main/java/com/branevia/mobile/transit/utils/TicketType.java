/*
 * Collects the TransitSession objects of one fare under its id and name, with a sample Ticket for
 * the fare's details, and counts how many are picked.
 */
package com.branevia.mobile.transit.utils;

import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.models.TransitSession;

import java.util.ArrayList;

/**
 * Groups purchased sessions of one fare. Total counts the added sessions; chosen counts how many
 * are currently selected for use.
 */
public class TicketType {
    private String fareId;
    private String fareName;
    private Ticket sampleTicket;
    private int totalQuantity;
    private int chosenQuantity;
    private ArrayList<TransitSession> ticketSessions;

    public TicketType(String fareId, String fareName, Ticket sampleTicket) {
        this.fareId = fareId;
        this.fareName = fareName;
        this.sampleTicket = sampleTicket;
        this.totalQuantity = 0;
        this.chosenQuantity = 0;
        this.ticketSessions = new ArrayList<>();
    }

    public void addTicket(TransitSession ts) {
        // Only this method changes the counter or the private list and nothing removes from it, so
        // the total equals the list size.
        this.totalQuantity++;
        this.ticketSessions.add(ts);
    }

    public TransitSession getTicketSession(int index) {
        // An index at or past the end gives null, while a negative index makes ArrayList throw.
        return (index < this.ticketSessions.size())
                    ? this.ticketSessions.get(index)
                    : null;
    }

    public String getFareId() {
        return fareId;
    }

    public String getFareName() {
        return fareName;
    }

    public Ticket getSampleTicket() {
        return sampleTicket;
    }

    public int getTotalQuantity() {
        return totalQuantity;
    }

    public int getChosenQuantity() {
        return chosenQuantity;
    }

    public void reset() {
        this.chosenQuantity = 0;
    }

    public int useTicket() {
        // Each call selects one more until all are chosen, then wraps to 0. With a total of 2,
        // successive calls return 1, 2, 0, 1.
        this.chosenQuantity = (this.chosenQuantity < this.totalQuantity)
                ? this.chosenQuantity + 1 : 0;
        return this.chosenQuantity;
    }

    public static void resetSelection(ArrayList<TicketType> typeList) {
        for(int i=0;i<typeList.size();i++) {
            TicketType t = typeList.get(i);
            t.reset(); // Reset the ticket
            // Puts the same object back in its slot; the reset already changed it in place.
            typeList.set(i, t); // Set the object to list
        }
    }
}
