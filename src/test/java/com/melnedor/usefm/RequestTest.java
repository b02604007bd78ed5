/*
 * Fills the request form and presses send against the stub server, which the tests expect to log
 * each request as one line of decoded fields split by tabs in the requests file. Covers a complete
 * send, a refused form and a send with nothing listening on the proxy port.
 */
package com.melnedor.usefm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RequestTest extends StubbedApp {
    private Activity request;

    @Before
    public void openRequestScreen() {
        request = Robolectric.buildActivity(RequestActivity.class).setup().get();
    }

    /**
     * Sets all four fields, then presses send.
     */
    private void fill(String name, String email, String song, String description) {
        ((EditText) request.findViewById(R.id.etSenderName)).setText(name);
        ((EditText) request.findViewById(R.id.etEmail)).setText(email);
        ((EditText) request.findViewById(R.id.etSongTitle)).setText(song);
        ((EditText) request.findViewById(R.id.etDescription)).setText(description);
        request.findViewById(R.id.btnSendRequest).performClick();
    }

    @Test
    public void sendDeliversTheFourFieldsAndEmptiesTheForm() throws Exception {
        // The description holds &, = and % to show they survive encoding and reach the stub
        // unchanged.
        fill("Ann", "ann@example.com", "Harbour Song", "For Bob & Eve = 100%");
        idleUntil(() -> "Your request was sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList("name=Ann\temail=ann@example.com\tsong=Harbour Song\tdescription=For Bob & Eve = 100%"),
                Files.readAllLines(requests.toPath()));
        for (int id : new int[] {R.id.etSenderName, R.id.etEmail, R.id.etSongTitle, R.id.etDescription}) {
            assertEquals("", ((EditText) request.findViewById(id)).getText().toString());
        }
    }

    @Test
    public void aMissingSongTitleIsRefusedAndNothingSent() throws Exception {
        // A title of one space trims to empty, so the form is refused.
        fill("Ann", "ann@example.com", " ", "");
        assertEquals("Please enter your name and a song title.", ShadowToast.getTextOfLatestToast());
        // The wait and runServices give a stray background send time to reach the stub before hits
        // is checked.
        Thread.sleep(500);
        runServices();
        assertFalse(stub.hits.contains("radio.example/request"));
        // A refused form keeps what was typed.
        assertEquals("Ann", ((EditText) request.findViewById(R.id.etSenderName)).getText().toString());
    }

    @Test
    public void noStationToAnswerShowsTheFailure() throws Exception {
        // Port 0 picks a free port, which closes when the try ends, so the proxy port then points
        // at nothing and the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        fill("Ann", "", "Harbour Song", "");
        idleUntil(() -> "Sending the request failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
