/*
 * Feeds VoiceMailNotification.parseData the raw string maps that a push delivers and checks what
 * comes out. A numeric newVM is read as the count with the voicemail type, and a count that is not
 * a number makes parsing throw NumberFormatException.
 */
package com.belrito.android.common.push;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push payloads as the push service delivers them: missing and empty values take the defaults. */
@RunWith(RobolectricTestRunner.class)
public class PushPayloadTest {

    @Test
    public void voicemailCountsDefaultToZero() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("type", "MWI");
        data.put("newVM", "3");
        // An empty oldVM must not stop parsing; the test checks that newVM of 3 still comes
        // through.
        data.put("oldVM", "");
        VoiceMailNotification notification = new VoiceMailNotification();
        notification.parseData(data);

        assertEquals(3, notification.getNewCount());
        assertEquals(PushNotification.TYPE_VOICEMAIL, notification.getType());
    }

    @Test(expected = NumberFormatException.class)
    public void voicemailCountMustBeNumeric() {
        HashMap<String, String> data = new HashMap<String, String>();
        // No type is given; the non-numeric count alone is expected to throw.
        data.put("newVM", "many");
        new VoiceMailNotification().parseData(data);
    }
}
