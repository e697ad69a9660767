/*
 * Holds one greeting method that puts a fixed prefix before the given name.
 */
package com.github.lanvario.job;

public class LanvarioJobLib {

  public String greet(String name) {
    // A null name yields "Hi! null" through string concatenation.
    return "Hi! " + name;
  }

}
