// Stand-in for Minecraft's chunk (class_2818), a parameter of the debug screen entries.
package net.minecraft;

public class class_2818 {
}
