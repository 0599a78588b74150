// Stands in for an animation effect type of the maker's funny-ad SDK (com.zjsoft.funnyad.effects).
package com.zjsoft.funnyad.effects;

/**
 * An effect played around the ad; the stand-in plays none.
 */
public class d {
}
