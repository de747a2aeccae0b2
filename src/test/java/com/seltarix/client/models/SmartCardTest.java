/*
 * Checks SmartCard equality: a card with a serial number is unequal, in both directions, to a
 * serial-less card on the same terminal, and two serial-less cards on one terminal collapse to one
 * distinct value.
 */
package com.seltarix.client.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SmartCardTest {

    @Test
    void cardsAreTheSameBySerialElseByTerminal() {
        SmartCard withSerial = new SmartCard("Okuyucu 1");
        withSerial.setSerialNumber("A1");
        SmartCard withoutSerial = new SmartCard("Okuyucu 1");

        assertNotEquals(withSerial, withoutSerial);
        assertNotEquals(withoutSerial, withSerial);
        assertEquals(1, List.of(withoutSerial, new SmartCard("Okuyucu 1")).stream().distinct().count());
    }
}
