/*
 * Unit tests of parsing a world message from JSON. Feature points and an arrow pose arrive as
 * comma-separated strings; a hidden arrow keeps no pose; position or angles of the wrong length
 * become zero vectors; a wrong type, a missing type or missing data throw
 * LanvarioInvalidJSONException.
 */
package com.github.lanvario.job.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.lanvario.job.exception.LanvarioInvalidJSONException;

import org.json.JSONObject;
import org.junit.Test;

public class WorldItemMessageTest {

    @Test
    public void readsFeaturePointsAndArrow() throws Exception {
        // org.json accepts single quotes and unquoted keys, which keeps these messages short.
        WorldItemMessage message = new WorldItemMessage(new JSONObject(
                "{type:'world', itemKey:'arrow', data:{features:['0.10,0.20,-1.00','1,2,3'],"
                        + " position:'1.0,0.5,-2.0', angles:'0,1.5,0', scale:'2,2,2', rotation:'0.25'}}"));

        assertTrue(message.isFeaturePointsMessage());
        assertEquals(2, message.getFeaturePoints().size());
        // "0.10,0.20,-1.00" reads as x 0.1, y 0.2, z -1.
        Coordinate first = message.getFeaturePoints().get(0);
        assertEquals(0.1f, first.getX(), 1e-6);
        assertEquals(-1f, first.getZ(), 1e-6);

        assertTrue(message.isArrowMessage());
        assertFalse(message.isHidden());
        // Each pose string is read in x, y, z order.
        assertArrayEquals(new float[]{1f, 0.5f, -2f}, message.getPosition(), 1e-6f);
        assertArrayEquals(new float[]{0f, 1.5f, 0f}, message.getAngles(), 1e-6f);
        assertArrayEquals(new float[]{2f, 2f, 2f}, message.getScale(), 1e-6f);
        assertEquals(0.25f, message.getRotation(), 1e-6);
    }

    @Test
    public void hiddenArrowKeepsNoPose() throws Exception {
        WorldItemMessage message = new WorldItemMessage(new JSONObject(
                "{type:'world', itemKey:'arrow', data:{hidden:true}}"));

        assertTrue(message.isArrowMessage());
        assertTrue(message.isHidden());
        assertNull(message.getPosition());
        // A message whose data has no features is not a feature-points message.
        assertFalse(message.isFeaturePointsMessage());
    }

    @Test
    public void arrowValuesOfAnotherLengthBecomeZeros() throws Exception {
        WorldItemMessage message = new WorldItemMessage(new JSONObject(
                "{type:'world', itemKey:'arrow', data:{position:'1,2', angles:'', scale:'1,1,1', rotation:'0'}}"));

        // "1,2" has two values and "" has none, and both become three zeros rather than an error.
        assertArrayEquals(new float[]{0f, 0f, 0f}, message.getPosition(), 0f);
        assertArrayEquals(new float[]{0f, 0f, 0f}, message.getAngles(), 0f);
    }

    @Test
    public void refusesOtherTypesAndMissingData() throws Exception {
        assertRefused("{type:'event', data:{}}");
        assertRefused("{itemKey:'frame', data:{}}");
        assertRefused("{type:'world', itemKey:'frame'}");
    }

    /**
     * Fails unless the constructor throws LanvarioInvalidJSONException; any other exception
     * escapes and fails the test too.
     */
    private static void assertRefused(String json) throws Exception {
        try {
            new WorldItemMessage(new JSONObject(json));
            fail("Expected " + json + " to be refused");
        } catch (LanvarioInvalidJSONException expected) {
            // refused
        }
    }
}
