/*
 * Checks SignParameter's validation, expiry, extension and MIME type fallback, and sanitized copy.
 * Each test starts from valid(), a parameter that validate accepts, and changes only the fields
 * under test. A new rule in validate that rejects this base therefore shows up in every test.
 */
package com.seltarix.client.dtos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.seltarix.client.enums.SignRequestType;
import com.seltarix.client.enums.SignTypeEnum;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class SignParameterTest {

    /**
     * Six-character code, CAdES over inline data. The timeout and terminal index keep their
     * defaults, which validate must accept.
     */
    private static SignParameter valid() {
        SignParameter parameter = new SignParameter();
        parameter.setDigitKey("123456");
        parameter.setType(SignTypeEnum.Cades);
        parameter.setRequestType(SignRequestType.Data);
        parameter.setData("veri");
        return parameter;
    }

    @Test
    void validateListsEveryBrokenRule() {
        assertTrue(valid().validate().isValid());

        // Breaks every rule at once. The expected list fixes both the messages and their order,
        // one per rule. Empty Data with no FileBase64 counts as missing, and a timeout of 0 is
        // refused.
        SignParameter broken = valid();
        broken.setDigitKey("12345");
        broken.setType(SignTypeEnum.None);
        broken.setRequestType(SignRequestType.None);
        broken.setData("");
        broken.setTimeoutMs(0);
        broken.setTerminalIndex(-1);
        ValidationResult result = broken.validate();
        assertFalse(result.isValid());
        assertEquals(List.of("DigitKey must be exactly 6 characters", "SignType must be specified",
                "RequestType must be specified", "Either FileBase64 or Data must be provided",
                "TimeoutMs must be greater than 0", "TerminalIndex must be non-negative"), result.getErrors());

        // Null types give the same messages as the None values.
        SignParameter untyped = valid();
        untyped.setType(null);
        untyped.setRequestType(null);
        assertEquals(List.of("SignType must be specified", "RequestType must be specified"), untyped.validate().getErrors());

        // FileBase64 alone satisfies the rule that either it or Data must be given.
        SignParameter fileOnly = valid();
        fileOnly.setData(null);
        fileOnly.setFileBase64("AA==");
        assertTrue(fileOnly.validate().isValid());
    }

    @Test
    void expiresAfterItsTimeout() {
        // A fresh parameter is not expired. A request timestamp 100000 ms old is past the default
        // timeout, so that default is under 100 s. Raising the timeout to 200000 ms makes the same
        // request current again.
        SignParameter parameter = valid();
        assertFalse(parameter.isExpired());
        parameter.setRequestTimestamp(new Date(System.currentTimeMillis() - 100000));
        assertTrue(parameter.isExpired());
        parameter.setTimeoutMs(200000);
        assertFalse(parameter.isExpired());
    }

    @Test
    void extensionComesFromTheNameElseFromTheSignType() {
        // A file name's extension wins and is lower-cased, so Belge.PDF gives .pdf. A name that is
        // only a leading dot, ends in a dot, or has no dot falls back to the sign type, which is
        // .p7s for CAdES.
        SignParameter parameter = valid();
        parameter.setFileName("Belge.PDF");
        assertEquals(".pdf", parameter.getFileExtension());
        for (String name : new String[]{".hidden", "file.", "noext"}) {
            parameter.setFileName(name);
            assertEquals(".p7s", parameter.getFileExtension());
        }
        // The name "noext" still forces the fallback. XAdES maps to .xml and application/xml; None
        // maps to .dat and application/octet-stream.
        parameter.setType(SignTypeEnum.Xades);
        assertEquals(".xml", parameter.getFileExtension());
        assertEquals("application/xml", parameter.getMimeType());
        parameter.setType(SignTypeEnum.None);
        assertEquals(".dat", parameter.getFileExtension());
        assertEquals("application/octet-stream", parameter.getMimeType());
        parameter.setType(null);
        assertThrows(NullPointerException.class, parameter::getMimeType);
    }

    @Test
    void sanitizedCopyDropsPinAndFileOnly() throws Exception {
        // Fills every kind of field, including a nested TimeStampParameter and a custom property,
        // so the JSON comparison below covers them all.
        SignParameter parameter = valid();
        parameter.setId(7);
        parameter.setPin("1234");
        parameter.setFileName("belge.pdf");
        parameter.setFileBase64("JVBERi0=");
        parameter.setTerminalIndex(1);
        TimeStampParameter timeStamp = new TimeStampParameter();
        timeStamp.setUrl("http://localhost/timestamp");
        timeStamp.setUserId(3);
        parameter.setTimeStamp(timeStamp);
        parameter.addCustomProperty("kaynak", "web");

        SignParameter copy = parameter.createSanitizedCopy();

        // The copy drops the PIN and the file content while the original keeps its PIN. Clearing
        // both on the original and comparing Jackson output then shows that every other serialized
        // field matches. The nested timestamp and the custom property are also read back directly.
        assertNull(copy.getPin());
        assertNull(copy.getFileBase64());
        assertEquals("1234", parameter.getPin());
        parameter.setPin(null);
        parameter.setFileBase64(null);
        ObjectMapper mapper = new ObjectMapper();
        assertEquals(mapper.writeValueAsString(parameter), mapper.writeValueAsString(copy));
        assertEquals(3, copy.getTimeStamp().getUserId());
        assertEquals("web", copy.getCustomProperty("kaynak", ""));
    }
}
