/* Stand-in (skeleton): to be written from the mod's callers. */
package com.maxenonyme.createsubmarine.submarine.system;

public class SubmarinePressureSystem {
}
