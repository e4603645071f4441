// Stand-in for Minecraft's game renderer (class_757), named by GameRendererMixin as its target.
package net.minecraft;

public class class_757 {
}
