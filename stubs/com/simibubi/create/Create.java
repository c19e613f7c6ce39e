/* Stand-in (skeleton): to be written from the mod's callers. */
package com.simibubi.create;

public class Create {
}
