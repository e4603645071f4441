// Stand-in for Minecraft's world (class_1937), a parameter of the debug screen entries.
package net.minecraft;

public class class_1937 {
}
