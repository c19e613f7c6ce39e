/* Stand-in (skeleton): to be written from the mod's callers. */
package com.maxenonyme.createsubmarine.submarine.block.entity;

public class BarometerBlockEntity {
}
