// Stand-in for Minecraft's render tick counter (class_9779), a parameter of the hooked render method.
package net.minecraft;

public class class_9779 {
}
