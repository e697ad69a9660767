/*
 * Checks that greet puts "Hi! " before the name it is given.
 */
package com.github.lanvario.job;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanvarioJobLibTest {

    @Test
    public void greetsByName() {
        assertEquals("Hi! Ana", new LanvarioJobLib().greet("Ana"));
    }
}
