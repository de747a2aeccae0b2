/*
 * Mutable holder for one card-reader event: the terminal's index and name, whether a card is
 * present, and the kind of change; the accessors say "terminal" while the fields are named index
 * and name.
 */
package com.seltarix.client.signengine;

class CardEventArgs {
 
    private int index;
    private String name;
    private boolean isPresent;
    private CardEventType cardEventType;
    public int getTerminalIndex() {
        return index;
    }
    public void setTerminalIndex(int terminalIndex) {
        this.index = terminalIndex;
    }
    public String getTerminalName() {
        return name;
    }
    public void setTerminalName(String terminalName) {
        this.name = terminalName;
    }
    public boolean isPresent() {
        return isPresent;
    }
    public void setPresent(boolean isPresent) {
        this.isPresent = isPresent;
    }
    public CardEventType getEventType() {
        return cardEventType;
    }
    public void setEventType(CardEventType cardEventType) {
        this.cardEventType = cardEventType;
    }
}
