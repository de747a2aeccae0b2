/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 *
 * The card readers are a device: here each PKCS#12 file in the folder SmartCards/ of the working
 * directory is a terminal holding one inserted card, named after the file.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.io.File;
import java.util.Arrays;

import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;

/**
 * Terminal and slot lookups.
 */
public final class SmartOp {
    private SmartOp() {
    }

    /**
     * One terminal per card file, sorted by name; none when the folder is missing or empty.
     */
    public static String[] getCardTerminals() {
        return Arrays.stream(cardFiles()).map(File::getName).toArray(String[]::new);
    }

    /**
     * The slot of the terminal's card and its type, or null when the terminal holds no card.
     */
    public static Pair<Long, CardType> getSlotAndCardType(String terminal) {
        File[] cards = cardFiles();
        for (int slot = 0; slot < cards.length; slot++) {
            if (cards[slot].getName().equals(terminal)) {
                return new Pair<>((long) slot, CardType.PKCS12_FILE);
            }
        }
        return null;
    }

    static File cardFile(long slot) {
        File[] cards = cardFiles();
        return slot >= 0 && slot < cards.length ? cards[(int) slot] : null;
    }

    private static File[] cardFiles() {
        File[] cards = new File(System.getProperty("user.dir"), "SmartCards")
                .listFiles(file -> file.isFile() && file.getName().matches("(?i).*\\.(p12|pfx)"));
        if (cards == null) {
            return new File[0];
        }
        Arrays.sort(cards);
        return cards;
    }
}
