/*
 * Tests the punctuation wrapper's text output and the lifetime of its native handle, which is read
 * through reflection on the private ptr field, plus the error raised when creation fails.
 */
package com.k2fsa.sherpa.onnx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Test;

public class OnlinePunctuationTest {
    @Test
    public void punctuatesThenFreesItsHandleOnce() throws Exception {
        OnlinePunctuation punctuation = new OnlinePunctuation(null, new OnlinePunctuationConfig());
        assertEquals("Hello world.", punctuation.addPunctuation("hello world"));
        // Input that already ends in a question mark keeps it and only gains a capital letter.
        assertEquals("Is it?", punctuation.addPunctuation("is it?"));
        Field ptr = OnlinePunctuation.class.getDeclaredField("ptr");
        ptr.setAccessible(true);
        punctuation.release();
        // After release the handle reads 0, and a later finalize must leave it at 0, so the handle
        // is freed only once.
        assertEquals(0L, ptr.getLong(punctuation));
        punctuation.finalize();
        assertEquals(0L, ptr.getLong(punctuation));
    }

    @Test
    public void aMissingConfigFailsCreation() {
        try {
            new OnlinePunctuation(null, null, 1, null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid OnlinePunctuationConfig: failed to create native OnlinePunctuation",
                    expected.getMessage());
        }
    }
}
