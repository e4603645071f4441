/*
 * Generates an in-between frame from two captured frames and draws results into the default back
 * buffer. Callers size the targets with ensureSize and copy textures into one of two slots: world,
 * pre-HUD and full captures, plus hand masks made by diffing a framebuffer before and after a
 * draw. They then call buildIntermediate with a previous and a current slot. That call either
 * averages the two inputs or, in MOTION_BLUR mode, renders a reduced-size motion field and warps
 * both frames along it, optionally restoring HUD and hand pixels from the previous frame. Capture,
 * build and present calls save the GL bindings and switches they change and restore them in
 * finally blocks.
 */
package fr.velrolia.client.render;

import fr.velrolia.client.config.FrameGenerationMode;
import fr.velrolia.client.config.MotionBlurResolution;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Owns every framebuffer, texture and program it uses, plus one vertex array: the constructor
 * creates them, ensureSize gives them storage, and close deletes them. Each method issues GL calls
 * directly, so it must run on the thread where the GL context that made these objects is current.
 * Until ensureSize succeeds, width and height are zero, so captures and blits copy an empty
 * region.
 */
@Environment(EnvType.CLIENT)
public final class GlFrameBlendPipeline implements AutoCloseable {
  /**
   * Number of frame slots. buildIntermediate accepts either valid index as previous or current.
   */
  private static final int SLOT_COUNT = 2;
  /**
   * Hand-mask layers per slot. bindHandMaskTextures sends layer 0 to the samplers named Solid and
   * layer 1 to those named Translucent. The shaders take the maximum of all four masks, so a layer
   * left cleared adds nothing to that maximum.
   */
  private static final int HAND_LAYER_COUNT = 2;
  /**
   * Units buildOverlayIntermediate binds with no exclusions: the two inputs on 0 and 1.
   * buildIntermediate saves and restores only the units in the chosen list, so each list must name
   * every unit its build path binds.
   */
  private static final int[] OVERLAY_BASE_UNITS = {0, 1};
  /**
   * Overlay with HUD exclusion adds unit 2 (previous full capture) and unit 7 (previous pre-HUD
   * capture).
   */
  private static final int[] OVERLAY_HUD_UNITS = {0, 1, 2, 7};
  /**
   * Overlay with hand exclusion: masks on 3 to 6, previous and current pre-HUD on 7 and 8,
   * previous and current world on 9 and 10. Unit 2 stays untouched.
   */
  private static final int[] OVERLAY_HAND_UNITS = {0, 1, 3, 4, 5, 6, 7, 8, 9, 10};
  /**
   * Overlay with both exclusions: the union of the HUD and hand lists, units 0 to 10.
   */
  private static final int[] OVERLAY_ALL_UNITS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
  /**
   * Motion base: inputs on 0 and 1, plus the motion field on 3, which buildMotionIntermediate
   * binds in every case.
   */
  private static final int[] MOTION_BASE_UNITS = {0, 1, 3};
  /**
   * Motion with HUD exclusion adds unit 2 (previous full) and unit 8 (previous pre-HUD). That is
   * one unit higher than the overlay layout because the motion field occupies unit 3.
   */
  private static final int[] MOTION_HUD_UNITS = {0, 1, 2, 3, 8};
  /**
   * Motion with hand exclusion: masks on 4 to 7, pre-HUD captures on 8 and 9, world captures on 10
   * and 11.
   */
  private static final int[] MOTION_HAND_UNITS = {0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11};
  /**
   * Motion with both exclusions uses units 0 to 11, which is why savedTextures and savedSamplers
   * hold twelve entries.
   */
  private static final int[] MOTION_ALL_UNITS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

  /**
   * Draws one oversized triangle from gl_VertexID alone, so no vertex buffers are needed: vertices
   * (-1,-1), (3,-1) and (-1,3) cover the whole clip square. texCoord maps each position through
   * p*0.5+0.5, giving 0 at the left edge and 1 at the right. Inside the viewport, each fragment's
   * texCoord therefore equals its normalized screen position; vertex 1 gets (2,0), which lies
   * outside the clipped area.
   */
  private static final String VERTEX_SHADER = """
      #version 150
      out vec2 texCoord;
      void main() {
          vec2 position;
          if (gl_VertexID == 0) {
              position = vec2(-1.0, -1.0);
          } else if (gl_VertexID == 1) {
              position = vec2(3.0, -1.0);
          } else {
              position = vec2(-1.0, 3.0);
          }
          texCoord = position * 0.5 + 0.5;
          gl_Position = vec4(position, 0.0, 1.0);
      }
      """;

  /**
   * Overlay mode: the base result is an equal mix of the textures on units 0 and 1. With
   * protectHand set, a pixel counts as hand when any of the four mask reds reaches 0.01, or, while
   * irisShaderActive is 0, when the previous or current pre-HUD differs from the matching world
   * capture by at least half an 8-bit step in any channel. Such pixels take the previous pre-HUD
   * color. With protectHud set, pixels where the previous full capture differs from the previous
   * pre-HUD take the full capture; this runs last, so HUD wins over hand.
   */
  private static final String OVERLAY_FRAGMENT_SHADER = """
      #version 150
      uniform sampler2D previousWorld;
      uniform sampler2D currentWorld;
      uniform sampler2D protectedFull;
      uniform sampler2D previousSolidHandMask;
      uniform sampler2D previousTranslucentHandMask;
      uniform sampler2D currentSolidHandMask;
      uniform sampler2D currentTranslucentHandMask;
      uniform sampler2D previousPreHud;
      uniform sampler2D currentPreHud;
      uniform sampler2D previousScene;
      uniform sampler2D currentScene;
      uniform int protectHud;
      uniform int protectHand;
      uniform int irisShaderActive;
      in vec2 texCoord;
      out vec4 fragColor;

      void main() {
          vec4 worldA = texture(previousWorld, texCoord);
          vec4 worldB = texture(currentWorld, texCoord);
          vec4 generatedWorld = mix(worldA, worldB, 0.5);
          if (protectHud == 0 && protectHand == 0) {
              fragColor = generatedWorld;
              return;
          }
          vec4 composed = generatedWorld;
          if (protectHand != 0) {
              vec4 preHudLayer = texture(previousPreHud, texCoord);
              vec4 currentPreHudLayer = texture(currentPreHud, texCoord);
              float handPixel = max(
                      max(texture(previousSolidHandMask, texCoord).r,
                          texture(previousTranslucentHandMask, texCoord).r),
                      max(texture(currentSolidHandMask, texCoord).r,
                          texture(currentTranslucentHandMask, texCoord).r));
              vec4 previousPostWorldDifference = abs(
                      preHudLayer - texture(previousScene, texCoord));
              vec4 currentPostWorldDifference = abs(
                      currentPreHudLayer - texture(currentScene, texCoord));
              float maximumPostWorldDifference = max(
                      max(max(previousPostWorldDifference.r,
                              previousPostWorldDifference.g),
                          max(previousPostWorldDifference.b,
                              previousPostWorldDifference.a)),
                      max(max(currentPostWorldDifference.r,
                              currentPostWorldDifference.g),
                          max(currentPostWorldDifference.b,
                              currentPostWorldDifference.a)));
              float vanillaHandPixel = (1.0 - float(irisShaderActive)) * step(
                      0.5 / 255.0, maximumPostWorldDifference);
              float protectedPixel = max(
                      vanillaHandPixel, step(0.01, handPixel));
              composed = mix(generatedWorld, preHudLayer, protectedPixel);
          }
          if (protectHud != 0) {
              vec4 protectedLayer = texture(protectedFull, texCoord);
              vec4 preHudLayer = texture(previousPreHud, texCoord);
              vec4 difference = abs(protectedLayer - preHudLayer);
              float maximumDifference = max(max(difference.r, difference.g),
                                            max(difference.b, difference.a));
              float hudPixel = step(0.5 / 255.0, maximumDifference);
              composed = mix(composed, protectedLayer, hudPixel);
          }
          fragColor = composed;
      }
      """;

  /**
   * Marks where a draw changed the framebuffer: a texel is 1 when any channel of the before and
   * after copies differs by at least half an 8-bit step (0.5/255). It checks a 3x3 grid of taps
   * spaced two source pixels apart, clamped to the texture, and keeps the maximum. The mask
   * therefore grows by up to two pixels around each change; at width 1920 the horizontal tap
   * spacing is 2/1920 in texture units. Only red is kept, because the mask textures are R8.
   */
  private static final String HAND_MASK_FRAGMENT_SHADER = """
      #version 150
      uniform sampler2D beforeHand;
      uniform sampler2D afterHand;
      uniform vec2 sourceSize;
      in vec2 texCoord;
      out vec4 fragColor;
      float changedAt(vec2 coordinate) {
          vec4 difference = abs(texture(beforeHand, coordinate)
                              - texture(afterHand, coordinate));
          float maximumDifference = max(
                  max(difference.r, difference.g),
                  max(difference.b, difference.a));
          return step(0.5 / 255.0, maximumDifference);
      }

      void main() {
          vec2 pixel = 2.0 / sourceSize;
          float mask = 0.0;
          for (int y = -1; y <= 1; y++) {
              for (int x = -1; x <= 1; x++) {
                  vec2 coordinate = clamp(
                          texCoord + vec2(float(x), float(y)) * pixel,
                          vec2(0.0), vec2(1.0));
                  mask = max(mask, changedAt(coordinate));
              }
          }
          fragColor = vec4(mask, mask, mask, 1.0);
      }
      """;

  /**
   * For each motion-field texel, searches in both directions for the displacement that best
   * matches a patch between the inputs. Patch error weights the center tap 0.5 and the taps offset
   * by (-2,-2) and (+2,+2) pixels 0.25 each, with green counting double; the 2.5-pixel edge clamp
   * keeps offset taps inside the texture. Starting from zero motion, it tries a 5x5 grid at
   * 8*scale pixels, then 3x3 grids at 3*scale and at scale around the best so far. A candidate
   * wins only on strictly lower error, so reach is 20*scale pixels per axis. scale is
   * max(width/1920, height/1080) clamped to 1..2, so 3840x2160 gives 2. rg stores
   * previous-to-current and ba current-to-previous, in texture units.
   */
  private static final String MOTION_ESTIMATION_FRAGMENT_SHADER = """
      #version 150
      uniform sampler2D previousWorld;
      uniform sampler2D currentWorld;
      uniform vec2 sourceSize;
      in vec2 texCoord;
      out vec4 fragColor;

      float colorDistance(vec3 a, vec3 b) {
          vec3 difference = abs(a - b);
          return dot(difference, vec3(0.25, 0.50, 0.25));
      }

      float patchError(sampler2D fromFrame, sampler2D toFrame,
                       vec2 origin, vec2 displacement) {
          vec2 pixel = 1.0 / sourceSize;
          vec2 edge = pixel * 2.5;
          vec2 firstOffset = vec2(-2.0, -2.0) * pixel;
          vec2 secondOffset = vec2(2.0, 2.0) * pixel;

          vec3 fromCenter = texture(fromFrame, clamp(origin, edge, 1.0 - edge)).rgb;
          vec3 toCenter = texture(toFrame,
                  clamp(origin + displacement, edge, 1.0 - edge)).rgb;
          vec3 fromFirst = texture(fromFrame,
                  clamp(origin + firstOffset, edge, 1.0 - edge)).rgb;
          vec3 toFirst = texture(toFrame,
                  clamp(origin + displacement + firstOffset, edge, 1.0 - edge)).rgb;
          vec3 fromSecond = texture(fromFrame,
                  clamp(origin + secondOffset, edge, 1.0 - edge)).rgb;
          vec3 toSecond = texture(toFrame,
                  clamp(origin + displacement + secondOffset, edge, 1.0 - edge)).rgb;

          return colorDistance(fromCenter, toCenter) * 0.50
               + colorDistance(fromFirst, toFirst) * 0.25
               + colorDistance(fromSecond, toSecond) * 0.25;
      }

      vec2 estimateMotion(sampler2D fromFrame, sampler2D toFrame) {
          float resolutionScale = clamp(max(sourceSize.x / 1920.0,
                                            sourceSize.y / 1080.0), 1.0, 2.0);
          vec2 bestMotion = vec2(0.0);
          float bestError = patchError(fromFrame, toFrame, texCoord, bestMotion);
          vec2 pixel = 1.0 / sourceSize;

          float coarseStep = 8.0 * resolutionScale;
          for (int y = -2; y <= 2; y++) {
              for (int x = -2; x <= 2; x++) {
                  vec2 candidate = vec2(float(x), float(y)) * coarseStep * pixel;
                  float error = patchError(fromFrame, toFrame, texCoord, candidate);
                  if (error < bestError) {
                      bestError = error;
                      bestMotion = candidate;
                  }
              }
          }

          float fineStep = 3.0 * resolutionScale;
          vec2 coarseMotion = bestMotion;
          for (int y = -1; y <= 1; y++) {
              for (int x = -1; x <= 1; x++) {
                  vec2 candidate = coarseMotion
                          + vec2(float(x), float(y)) * fineStep * pixel;
                  float error = patchError(fromFrame, toFrame, texCoord, candidate);
                  if (error < bestError) {
                      bestError = error;
                      bestMotion = candidate;
                  }
              }
          }

          vec2 fineMotion = bestMotion;
          for (int y = -1; y <= 1; y++) {
              for (int x = -1; x <= 1; x++) {
                  vec2 candidate = fineMotion
                          + vec2(float(x), float(y)) * resolutionScale * pixel;
                  float error = patchError(fromFrame, toFrame, texCoord, candidate);
                  if (error < bestError) {
                      bestError = error;
                      bestMotion = candidate;
                  }
              }
          }
          return bestMotion;
      }

      void main() {
          vec2 previousToCurrent = estimateMotion(previousWorld, currentWorld);
          vec2 currentToPrevious = estimateMotion(currentWorld, previousWorld);
          fragColor = vec4(previousToCurrent, currentToPrevious);
      }
      """;

  /**
   * For each full-resolution pixel, picks from the four surrounding motion cells the forward
   * vector and the backward vector whose half-step endpoints match best. Each pair of endpoint
   * samples is averaged and weighted by 1/(0.01+16*error^2): error 0 gives 100, error 0.05 gives
   * 20. The warped color is mixed with the plain average by
   * improvement*moving*edgeStability*mix(0.8,1,consistency). For example, overlay error 0.2 and
   * motion error 0.02 give improvement 0.18/0.22≈0.82. moving ramps from 0.5 to 2 pixels.
   * consistency is exp(-0.2*|forward+backward| in pixels), so opposite vectors give 1 and a
   * 5-pixel mismatch gives about 0.37. HUD and hand protection follow the overlay rules.
   */
  private static final String MOTION_INTERPOLATION_FRAGMENT_SHADER = """
      #version 150
      uniform sampler2D previousWorld;
      uniform sampler2D currentWorld;
      uniform sampler2D protectedFull;
      uniform sampler2D motionField;
      uniform sampler2D previousSolidHandMask;
      uniform sampler2D previousTranslucentHandMask;
      uniform sampler2D currentSolidHandMask;
      uniform sampler2D currentTranslucentHandMask;
      uniform sampler2D previousPreHud;
      uniform sampler2D currentPreHud;
      uniform sampler2D previousScene;
      uniform sampler2D currentScene;
      uniform int protectHud;
      uniform int protectHand;
      uniform int irisShaderActive;
      uniform vec2 sourceSize;
      in vec2 texCoord;
      out vec4 fragColor;

      float colorDistance(vec3 a, vec3 b) {
          vec3 difference = abs(a - b);
          return dot(difference, vec3(0.25, 0.50, 0.25));
      }

      float forwardMotionError(vec2 motion, vec2 edge) {
          vec2 previousCoord = clamp(texCoord - motion * 0.5, edge, 1.0 - edge);
          vec2 currentCoord = clamp(texCoord + motion * 0.5, edge, 1.0 - edge);
          return colorDistance(texture(previousWorld, previousCoord).rgb,
                               texture(currentWorld, currentCoord).rgb);
      }

      float backwardMotionError(vec2 motion, vec2 edge) {
          vec2 previousCoord = clamp(texCoord + motion * 0.5, edge, 1.0 - edge);
          vec2 currentCoord = clamp(texCoord - motion * 0.5, edge, 1.0 - edge);
          return colorDistance(texture(previousWorld, previousCoord).rgb,
                               texture(currentWorld, currentCoord).rgb);
      }

      void main() {
          vec2 edge = 0.5 / sourceSize;
          ivec2 fieldSize = textureSize(motionField, 0);
          vec2 fieldPosition = texCoord * vec2(fieldSize) - vec2(0.5);
          ivec2 firstCell = ivec2(floor(fieldPosition));

          vec2 previousToCurrent = vec2(0.0);
          vec2 currentToPrevious = vec2(0.0);
          float forwardError = 1000000.0;
          float backwardError = 1000000.0;

          // Never interpolate vectors across an object silhouette. Test the
          // four surrounding motion cells and retain the vector whose two
          // reprojected endpoints agree best for this full-resolution pixel.
          for (int y = 0; y <= 1; y++) {
              for (int x = 0; x <= 1; x++) {
                  ivec2 cell = clamp(firstCell + ivec2(x, y),
                          ivec2(0), fieldSize - ivec2(1));
                  vec4 candidate = texelFetch(motionField, cell, 0);
                  float candidateForwardError = forwardMotionError(candidate.rg, edge);
                  if (candidateForwardError < forwardError) {
                      forwardError = candidateForwardError;
                      previousToCurrent = candidate.rg;
                  }
                  float candidateBackwardError = backwardMotionError(candidate.ba, edge);
                  if (candidateBackwardError < backwardError) {
                      backwardError = candidateBackwardError;
                      currentToPrevious = candidate.ba;
                  }
              }
          }

          float motionDiscontinuityPixels = 0.0;
          for (int y = 0; y <= 1; y++) {
              for (int x = 0; x <= 1; x++) {
                  ivec2 cell = clamp(firstCell + ivec2(x, y),
                          ivec2(0), fieldSize - ivec2(1));
                  vec4 candidate = texelFetch(motionField, cell, 0);
                  motionDiscontinuityPixels = max(motionDiscontinuityPixels,
                          length((candidate.rg - previousToCurrent) * sourceSize));
                  motionDiscontinuityPixels = max(motionDiscontinuityPixels,
                          length((candidate.ba - currentToPrevious) * sourceSize));
              }
          }

          vec2 previousForwardCoord = clamp(
                  texCoord - previousToCurrent * 0.5, edge, 1.0 - edge);
          vec2 currentForwardCoord = clamp(
                  texCoord + previousToCurrent * 0.5, edge, 1.0 - edge);
          vec4 previousForward = texture(previousWorld, previousForwardCoord);
          vec4 currentForward = texture(currentWorld, currentForwardCoord);

          vec2 previousBackwardCoord = clamp(
                  texCoord + currentToPrevious * 0.5, edge, 1.0 - edge);
          vec2 currentBackwardCoord = clamp(
                  texCoord - currentToPrevious * 0.5, edge, 1.0 - edge);
          vec4 previousBackward = texture(previousWorld, previousBackwardCoord);
          vec4 currentBackward = texture(currentWorld, currentBackwardCoord);

          float forwardWeight = 1.0 / (0.01 + forwardError * forwardError * 16.0);
          float backwardWeight = 1.0 / (0.01 + backwardError * backwardError * 16.0);
          vec4 forwardMid = (previousForward + currentForward) * 0.5;
          vec4 backwardMid = (previousBackward + currentBackward) * 0.5;
          vec4 motionMid = (forwardMid * forwardWeight + backwardMid * backwardWeight)
                  / (forwardWeight + backwardWeight);

          vec4 worldA = texture(previousWorld, texCoord);
          vec4 worldB = texture(currentWorld, texCoord);
          vec4 overlayMid = (worldA + worldB) * 0.5;
          float overlayError = colorDistance(worldA.rgb, worldB.rgb);
          float motionError = min(forwardError, backwardError);
          float improvement = clamp(
                  (overlayError - motionError) / (overlayError + 0.02), 0.0, 1.0);
          float motionPixels = max(length(previousToCurrent * sourceSize),
                                   length(currentToPrevious * sourceSize));
          float moving = smoothstep(0.5, 2.0, motionPixels);
          float bidirectionalMismatch = length(
                  (previousToCurrent + currentToPrevious) * sourceSize);
          float bidirectionalConsistency = exp(-0.20 * bidirectionalMismatch);
          float motionBoundary = smoothstep(
                  2.0, 12.0, motionDiscontinuityPixels);
          float unstableBoundary = motionBoundary * (1.0 - bidirectionalConsistency);
          float edgeStability = mix(1.0, 0.80, unstableBoundary);
          float reconstructionStrength = improvement * moving * edgeStability
                  * mix(0.80, 1.0, bidirectionalConsistency);
          vec4 reconstructedWorld = mix(
                  overlayMid, motionMid, reconstructionStrength);

          if (protectHud == 0 && protectHand == 0) {
              fragColor = reconstructedWorld;
              return;
          }

          vec4 composed = reconstructedWorld;
          if (protectHand != 0) {
              vec4 preHudLayer = texture(previousPreHud, texCoord);
              vec4 currentPreHudLayer = texture(currentPreHud, texCoord);
              float handPixel = max(
                      max(texture(previousSolidHandMask, texCoord).r,
                          texture(previousTranslucentHandMask, texCoord).r),
                      max(texture(currentSolidHandMask, texCoord).r,
                          texture(currentTranslucentHandMask, texCoord).r));
              vec4 previousPostWorldDifference = abs(
                      preHudLayer - texture(previousScene, texCoord));
              vec4 currentPostWorldDifference = abs(
                      currentPreHudLayer - texture(currentScene, texCoord));
              float maximumPostWorldDifference = max(
                      max(max(previousPostWorldDifference.r,
                              previousPostWorldDifference.g),
                          max(previousPostWorldDifference.b,
                              previousPostWorldDifference.a)),
                      max(max(currentPostWorldDifference.r,
                              currentPostWorldDifference.g),
                          max(currentPostWorldDifference.b,
                              currentPostWorldDifference.a)));
              float vanillaHandPixel = (1.0 - float(irisShaderActive)) * step(
                      0.5 / 255.0, maximumPostWorldDifference);
              float protectedPixel = max(
                      vanillaHandPixel, step(0.01, handPixel));
              composed = mix(reconstructedWorld, preHudLayer, protectedPixel);
          }
          if (protectHud != 0) {
              vec4 protectedLayer = texture(protectedFull, texCoord);
              vec4 preHudLayer = texture(previousPreHud, texCoord);
              vec4 hudDifference = abs(protectedLayer - preHudLayer);
              float maximumHudDifference = max(
                      max(hudDifference.r, hudDifference.g),
                      max(hudDifference.b, hudDifference.a));
              float hudPixel = step(0.5 / 255.0, maximumHudDifference);
              composed = mix(composed, protectedLayer, hudPixel);
          }
          fragColor = composed;
      }
      """;

  /**
   * Read framebuffer that captureTexture re-points at whatever texture the caller passes; it never
   * gets storage of its own.
   */
  private final int sourceFramebuffer;
  /**
   * Holds the hand framebuffer's color from just before the hand draw; handAfterFramebuffer holds
   * it from just after, and the hand-mask shader diffs the two.
   */
  private final int handBeforeFramebuffer;
  private final int handAfterFramebuffer;
  /**
   * Per-slot full-size copies made by captureWorld, captureFull and capturePreHud. Index i of each
   * framebuffer array pairs with index i of the matching texture array.
   */
  private final int[] worldFramebuffers = new int[SLOT_COUNT];
  private final int[] fullFramebuffers = new int[SLOT_COUNT];
  private final int[] preHudFramebuffers = new int[SLOT_COUNT];
  /**
   * Indexed [slot][layer]; buildHandMask writes one mask into each target, and clearHandMasks
   * zeroes both layers of a slot.
   */
  private final int[][] handMaskFramebuffers = new int[SLOT_COUNT][HAND_LAYER_COUNT];
  /**
   * Target of the motion-estimation pass, sized motionWidth by motionHeight rather than the frame
   * size.
   */
  private final int motionFramebuffer;
  /**
   * World captures are the only slot textures created with linear filtering; full, pre-HUD and
   * mask textures use nearest. This matters when world captures feed the motion shader's
   * fractional half-vector lookups, which happens when both HUD and hand are excluded.
   */
  private final int[] worldTextures = new int[SLOT_COUNT];
  private final int[] fullTextures = new int[SLOT_COUNT];
  private final int[] preHudTextures = new int[SLOT_COUNT];
  private final int[][] handMaskTextures = new int[SLOT_COUNT][HAND_LAYER_COUNT];
  private final int handBeforeTexture;
  private final int handAfterTexture;
  /**
   * RGBA16F, so the signed fractional vectors in rg and ba fit; normalized 8-bit storage would
   * clamp negative motion to zero.
   */
  private final int motionTexture;
  /**
   * Four programs that share VERTEX_SHADER. Their sampler-to-unit mapping is set once in the
   * constructor and never changed afterwards.
   */
  private final int overlayProgram;
  private final int handMaskProgram;
  private final int motionEstimationProgram;
  private final int motionInterpolationProgram;
  /**
   * Uniform locations are looked up once, and requireUniform guarantees each is non-negative.
   */
  private final int handMaskSourceSizeLocation;
  private final int motionEstimationSourceSizeLocation;
  private final int motionInterpolationSourceSizeLocation;
  private final int overlayProtectHudLocation;
  private final int overlayProtectHandLocation;
  private final int overlayIrisShaderLocation;
  private final int motionProtectHudLocation;
  private final int motionProtectHandLocation;
  private final int motionIrisShaderLocation;
  /**
   * Attribute-less vertex array bound for every fullscreen draw. A core profile needs a vertex
   * array bound to draw, even though positions come from gl_VertexID.
   */
  private final int vertexArray;
  /**
   * Scratch space for buildIntermediate, indexed by texture unit. Because these are fields,
   * buildIntermediate calls must not overlap, or the saved bindings get overwritten.
   */
  private final int[] savedTextures = new int[12];
  private final int[] savedSamplers = new int[12];
  /**
   * Current frame size in pixels, zero until the first successful ensureSize. Every capture, blit
   * and sourceSize uniform uses it.
   */
  private int width;
  private int height;
  /**
   * Motion-field size: the frame size divided by motionScale, rounded up, and at least 1.
   */
  private int motionWidth;
  private int motionHeight;
  /**
   * Divisor last applied. It starts at zero, and width starts at zero too, so the first ensureSize
   * with a positive size always allocates.
   */
  private int motionScale;
  /**
   * Last packed protection bits uploaded, kept separately per program because uniform values
   * belong to each program. -1 never equals a packed value (0 to 7), so the first build always
   * uploads.
   */
  private int overlayProtectionFlags = -1;
  private int motionProtectionFlags = -1;
  /**
   * Framebuffer and color buffer the hand draw writes to, set by captureBeforeBoundHand and
   * cleared by captureBoundHandMask. GL_NONE in capturedHandSourceBuffer means no capture is in
   * progress; that is also the initial value, since GL_NONE is 0.
   */
  private int capturedHandSourceFramebuffer;
  private int capturedHandSourceBuffer;
  /**
   * Set by close. ensureOpen checks it, so use after close fails instead of touching deleted
   * names.
   */
  private boolean closed;

  /**
   * Must run with a GL context current. Creates all names first; textures get parameters now but
   * no storage until ensureSize.
   */
  public GlFrameBlendPipeline() {
    // These framebuffer names stay without attachments until ensureSize allocates and attaches
    // textures to them.
    this.sourceFramebuffer = GL30.glGenFramebuffers();
    this.handBeforeFramebuffer = GL30.glGenFramebuffers();
    this.handAfterFramebuffer = GL30.glGenFramebuffers();
    this.motionFramebuffer = GL30.glGenFramebuffers();
    for (int slot = 0; slot < SLOT_COUNT; slot++) {
      this.worldFramebuffers[slot] = GL30.glGenFramebuffers();
      this.fullFramebuffers[slot] = GL30.glGenFramebuffers();
      this.preHudFramebuffers[slot] = GL30.glGenFramebuffers();
      this.worldTextures[slot] = createTexture(GL11.GL_LINEAR);
      this.fullTextures[slot] = createTexture(GL11.GL_NEAREST);
      this.preHudTextures[slot] = createTexture(GL11.GL_NEAREST);
      for (int layer = 0; layer < HAND_LAYER_COUNT; layer++) {
        this.handMaskFramebuffers[slot][layer] = GL30.glGenFramebuffers();
        this.handMaskTextures[slot][layer] = createTexture(GL11.GL_NEAREST);
      }
    }
    // The hand before/after copies use nearest filtering; the motion field is created linear.
    this.handBeforeTexture = createTexture(GL11.GL_NEAREST);
    this.handAfterTexture = createTexture(GL11.GL_NEAREST);
    this.motionTexture = createTexture(GL11.GL_LINEAR);

    // Each program links VERTEX_SHADER with its own fragment stage; createProgram throws if either
    // stage fails to compile or link.
    this.overlayProgram = createProgram(VERTEX_SHADER, OVERLAY_FRAGMENT_SHADER);
    this.handMaskProgram = createProgram(VERTEX_SHADER, HAND_MASK_FRAGMENT_SHADER);
    this.motionEstimationProgram = createProgram(VERTEX_SHADER,
        MOTION_ESTIMATION_FRAGMENT_SHADER);
    this.motionInterpolationProgram = createProgram(VERTEX_SHADER,
        MOTION_INTERPOLATION_FRAGMENT_SHADER);
    // glUniform1i writes to the program in use, so each program is bound before its samplers and
    // locations are set. The caller's program is restored in finally.
    int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    try {
      GL20.glUseProgram(this.overlayProgram);
      configureOverlaySamplers(this.overlayProgram);
      // A missing protection uniform throws here, so setProtectionFlagsIfChanged always writes to
      // valid locations.
      this.overlayProtectHudLocation =
          requireUniform(this.overlayProgram, "protectHud");
      this.overlayProtectHandLocation =
          requireUniform(this.overlayProgram, "protectHand");
      this.overlayIrisShaderLocation =
          requireUniform(this.overlayProgram, "irisShaderActive");
      // The hand-mask pass reads the before copy on unit 0 and the after copy on unit 1, matching
      // the binds in buildHandMask.
      GL20.glUseProgram(this.handMaskProgram);
      configureSampler(this.handMaskProgram, "beforeHand", 0);
      configureSampler(this.handMaskProgram, "afterHand", 1);
      this.handMaskSourceSizeLocation =
          requireUniform(this.handMaskProgram, "sourceSize");
      // Estimation reads its two inputs on units 0 and 1, the same units buildMotionField binds.
      GL20.glUseProgram(this.motionEstimationProgram);
      configureSampler(this.motionEstimationProgram, "previousWorld", 0);
      configureSampler(this.motionEstimationProgram, "currentWorld", 1);
      this.motionEstimationSourceSizeLocation =
          requireUniform(this.motionEstimationProgram, "sourceSize");
      // Motion interpolation puts the field on unit 3, which shifts every later sampler one unit
      // up compared with the overlay program.
      GL20.glUseProgram(this.motionInterpolationProgram);
      configureMotionSamplers(this.motionInterpolationProgram);
      this.motionProtectHudLocation =
          requireUniform(this.motionInterpolationProgram, "protectHud");
      this.motionProtectHandLocation =
          requireUniform(this.motionInterpolationProgram, "protectHand");
      this.motionIrisShaderLocation =
          requireUniform(this.motionInterpolationProgram, "irisShaderActive");
      this.motionInterpolationSourceSizeLocation =
          requireUniform(this.motionInterpolationProgram, "sourceSize");
    } finally {
      GL20.glUseProgram(previousProgram);
    }

    this.vertexArray = GL30.glGenVertexArrays();
  }

  /**
   * Gives every target storage for the requested frame size and motion divisor. Returns true when
   * anything was reallocated and false when both match the last call. Reallocation leaves texture
   * contents undefined, so after a true result each slot must be captured again before it is
   * blended or presented.
   */
  public boolean ensureSize(int requestedWidth, int requestedHeight,
      MotionBlurResolution requestedResolution) {
    ensureOpen();
    // Zero or negative sizes throw before any state changes, so width and height stay positive
    // once set.
    if (requestedWidth <= 0 || requestedHeight <= 0) {
      throw new IllegalArgumentException("Invalid framebuffer size "
          + requestedWidth + "x" + requestedHeight);
    }
    // A null resolution falls back to BALANCED.
    MotionBlurResolution resolution = requestedResolution == null
        ? MotionBlurResolution.BALANCED : requestedResolution;
    int requestedMotionScale = resolution.divisor();
    // Frame size and divisor are compared separately: a divisor change alone rebuilds only the
    // motion target and keeps the slot captures.
    boolean frameSizeChanged = this.width != requestedWidth
        || this.height != requestedHeight;
    boolean motionScaleChanged = this.motionScale != requestedMotionScale;
    // Nothing changed, so the textures and their captured contents stay as they are.
    if (!frameSizeChanged && !motionScaleChanged) {
      return false;
    }
    // Full-size RGBA8 targets: three per slot, plus the before and after hand copies.
    if (frameSizeChanged) {
      for (int slot = 0; slot < SLOT_COUNT; slot++) {
        allocateAndAttach(this.worldFramebuffers[slot], this.worldTextures[slot],
            requestedWidth, requestedHeight, GL11.GL_RGBA8,
            GL11.GL_UNSIGNED_BYTE);
        allocateAndAttach(this.fullFramebuffers[slot], this.fullTextures[slot],
            requestedWidth, requestedHeight, GL11.GL_RGBA8,
            GL11.GL_UNSIGNED_BYTE);
        allocateAndAttach(this.preHudFramebuffers[slot], this.preHudTextures[slot],
            requestedWidth, requestedHeight, GL11.GL_RGBA8,
            GL11.GL_UNSIGNED_BYTE);
      }
      allocateAndAttach(this.handBeforeFramebuffer, this.handBeforeTexture,
          requestedWidth, requestedHeight, GL11.GL_RGBA8,
          GL11.GL_UNSIGNED_BYTE);
      allocateAndAttach(this.handAfterFramebuffer, this.handAfterTexture,
          requestedWidth, requestedHeight, GL11.GL_RGBA8,
          GL11.GL_UNSIGNED_BYTE);
      for (int slot = 0; slot < SLOT_COUNT; slot++) {
        for (int layer = 0; layer < HAND_LAYER_COUNT; layer++) {
          // Masks get single-channel R8 storage; the shaders read only red.
          allocateAndAttach(this.handMaskFramebuffers[slot][layer],
              this.handMaskTextures[slot][layer], requestedWidth, requestedHeight,
              GL30.GL_R8, GL11.GL_UNSIGNED_BYTE);
        }
      }
    }
    // Ceiling division, at least 1. With a divisor of 2, width 1921 gives (1921+1)/2 = 961 and
    // width 1920 gives 960.
    this.motionWidth = Math.max(1, (requestedWidth + requestedMotionScale - 1)
        / requestedMotionScale);
    this.motionHeight = Math.max(1, (requestedHeight + requestedMotionScale - 1)
        / requestedMotionScale);
    // The field is reallocated whenever either the size or the divisor changed, because it depends
    // on both.
    allocateAndAttach(this.motionFramebuffer, this.motionTexture, this.motionWidth,
        this.motionHeight, GL30.GL_RGBA16F, GL11.GL_FLOAT);
    // The new sizes are stored before updateSourceSizeUniforms runs, because it reads these
    // fields.
    this.width = requestedWidth;
    this.height = requestedHeight;
    this.motionScale = requestedMotionScale;
    updateSourceSizeUniforms();
    return true;
  }

  /**
   * Copies sourceTexture into the slot's world target. That target is the input when both HUD and
   * hand are excluded, and the reference the hand test compares pre-HUD captures against.
   */
  public void captureWorld(int sourceTexture, int slot) {
    captureTexture(sourceTexture, this.worldFramebuffers[requireSlot(slot)]);
  }

  /**
   * Copies into the full target. It is the input when HUD is not excluded, what presentFull shows,
   * and the source pasted over HUD pixels when HUD is excluded.
   */
  public void captureFull(int sourceTexture, int slot) {
    captureTexture(sourceTexture, this.fullFramebuffers[requireSlot(slot)]);
  }

  /**
   * Copies into the pre-HUD target. It is the input when only HUD is excluded, the color kept
   * under hand pixels, and the reference for HUD detection.
   */
  public void capturePreHud(int sourceTexture, int slot) {
    captureTexture(sourceTexture, this.preHudFramebuffers[requireSlot(slot)]);
  }

  /**
   * Zeroes both mask layers of a slot, so a layer not rebuilt afterwards marks no pixels (the
   * shaders need a red of at least 0.01).
   */
  public void clearHandMasks(int slot) {
    ensureOpen();
    slot = requireSlot(slot);
    int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
    // glClearBuffer obeys the scissor test and the color write mask, so both are switched off or
    // opened here and put back in finally.
    boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    try (MemoryStack stack = MemoryStack.stackPush()) {
      // Four bytes receive the RGBA write-mask booleans; the stack memory is released when the try
      // block exits.
      ByteBuffer colorMask = stack.malloc(4);
      GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
      try {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(true, true, true, true);
        for (int layer = 0; layer < HAND_LAYER_COUNT; layer++) {
          GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,
              this.handMaskFramebuffers[slot][layer]);
          // Attachment 0 is selected as the draw buffer so that clear index 0 reaches the mask
          // texture.
          GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
          // Clears through the explicit color index rather than glClear, so the context's clear
          // color is left untouched.
          GL30.glClearBufferfv(GL11.GL_COLOR, 0,
              stack.floats(0.0F, 0.0F, 0.0F, 0.0F));
        }
      } finally {
        GL11.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0,
            colorMask.get(2) != 0, colorMask.get(3) != 0);
        restoreCapability(GL11.GL_SCISSOR_TEST, scissor);
        // The framebuffer is rebound before restoreDrawBuffer, because draw-buffer state belongs
        // to the bound framebuffer.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
        restoreDrawBuffer(previousDrawBuffer);
      }
    }
  }

  /**
   * Starts a hand capture: records the bound draw framebuffer and its first enabled color buffer,
   * and copies that buffer into handBeforeTexture. captureBoundHandMask must follow after the hand
   * is drawn, to complete the pair.
   */
  public void captureBeforeBoundHand() {
    ensureOpen();
    this.capturedHandSourceFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    // Takes the first enabled draw buffer as the blit's read buffer. For example, if buffer 0 is
    // GL_NONE and buffer 1 is attachment 2, it uses attachment 2.
    this.capturedHandSourceBuffer = firstActiveDrawBuffer();
    // A framebuffer that writes to no color buffer cannot be captured.
    if (this.capturedHandSourceBuffer == GL11.GL_NONE) {
      throw new IllegalStateException("Iris hand framebuffer has no active color buffer");
    }
    // The before copy must come from the same framebuffer and buffer as the after copy; the fields
    // set above carry both to captureBoundHandMask.
    captureFramebufferColor(this.capturedHandSourceFramebuffer,
        this.capturedHandSourceBuffer, this.handBeforeFramebuffer);
  }

  /**
   * Completes a hand capture: copies the same buffer again into handAfterTexture, then diffs it
   * against the before copy into mask [slot][layer].
   */
  public void captureBoundHandMask(int slot, int layer) {
    ensureOpen();
    // Fails unless captureBeforeBoundHand ran since the last completed capture.
    if (this.capturedHandSourceBuffer == GL11.GL_NONE) {
      throw new IllegalStateException("Iris hand capture was not started");
    }
    try {
      captureFramebufferColor(this.capturedHandSourceFramebuffer,
          this.capturedHandSourceBuffer, this.handAfterFramebuffer);
      // Slot and layer are checked inside buildHandMask, after the after-copy, so an invalid index
      // still ends the capture.
      buildHandMask(this.handAfterTexture, slot, layer);
    } finally {
      // Reset in finally, so each mask needs its own captureBeforeBoundHand, even when the build
      // throws.
      this.capturedHandSourceFramebuffer = 0;
      this.capturedHandSourceBuffer = GL11.GL_NONE;
    }
  }

  /**
   * Renders the hand-mask shader into [slot][layer] at full frame size, reading handBeforeTexture
   * on unit 0 and sourceTexture on unit 1. It saves and restores the same state as
   * buildIntermediate, but only for units 0 and 1, the only units it binds.
   */
  private void buildHandMask(int sourceTexture, int slot, int layer) {
    ensureOpen();
    slot = requireSlot(slot);
    layer = requireHandLayer(layer);
    int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    int previousVertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
    int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    // Each unit is made active in turn to read its texture and sampler bindings; the original
    // active unit is restored at the end.
    int[] previousTextures = new int[2];
    int[] previousSamplers = new int[2];
    for (int unit = 0; unit < previousTextures.length; unit++) {
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
      previousTextures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      previousSamplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
    }
    // Records each switch that could alter or drop the fullscreen write, so it can be disabled
    // below and restored afterwards.
    boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
    boolean rasterizerDiscard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
    boolean colorLogicOp = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
    boolean sampleAlphaToCoverage = GL11.glIsEnabled(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);
    boolean sampleCoverage = GL11.glIsEnabled(GL13.GL_SAMPLE_COVERAGE);
    boolean framebufferSrgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
    boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    try (MemoryStack stack = MemoryStack.stackPush()) {
      IntBuffer viewport = stack.mallocInt(4);
      GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
      ByteBuffer colorMask = stack.malloc(4);
      GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
      try {
        // Blending, depth, stencil, culling, scissor, discard, logic op, coverage and sRGB
        // conversion are turned off so the shader output lands unchanged on every pixel.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
        GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
        GL11.glDisable(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);
        GL11.glDisable(GL13.GL_SAMPLE_COVERAGE);
        GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
        // Depth writes are disabled and all color channels enabled; both were saved above and are
        // put back in finally.
        GL11.glDepthMask(false);
        GL11.glColorMask(true, true, true, true);
        // Sampler objects override texture parameters, so unbinding them lets each texture's own
        // filtering and edge clamping apply.
        for (int unit = 0; unit < previousSamplers.length; unit++) {
          GL33.glBindSampler(unit, 0);
        }
        // With the attribute-less vertex array bound, the three-vertex draw covers the whole
        // viewport with one triangle.
        GL30.glBindVertexArray(this.vertexArray);
        beginShaderPass(this.handMaskFramebuffers[slot][layer], this.width,
            this.height, this.handMaskProgram);
        bindTexture(0, this.handBeforeTexture);
        bindTexture(1, sourceTexture);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
      } finally {
        // Write masks and switches are restored first, then viewport, vertex array, program and
        // unit bindings. The framebuffer comes last so that restoreDrawBuffer acts on the caller's
        // framebuffer.
        GL11.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0,
            colorMask.get(2) != 0, colorMask.get(3) != 0);
        GL11.glDepthMask(depthMask);
        restoreCapability(GL30.GL_FRAMEBUFFER_SRGB, framebufferSrgb);
        restoreCapability(GL11.GL_SCISSOR_TEST, scissor);
        restoreCapability(GL11.GL_STENCIL_TEST, stencil);
        restoreCapability(GL11.GL_CULL_FACE, cull);
        restoreCapability(GL11.GL_DEPTH_TEST, depth);
        restoreCapability(GL11.GL_BLEND, blend);
        restoreCapability(GL30.GL_RASTERIZER_DISCARD, rasterizerDiscard);
        restoreCapability(GL11.GL_COLOR_LOGIC_OP, colorLogicOp);
        restoreCapability(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE, sampleAlphaToCoverage);
        restoreCapability(GL13.GL_SAMPLE_COVERAGE, sampleCoverage);
        GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2),
            viewport.get(3));
        GL30.glBindVertexArray(previousVertexArray);
        GL20.glUseProgram(previousProgram);
        for (int unit = 0; unit < previousTextures.length; unit++) {
          GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
          GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTextures[unit]);
          GL33.glBindSampler(unit, previousSamplers[unit]);
        }
        GL13.glActiveTexture(previousActiveTexture);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
        restoreDrawBuffer(previousDrawBuffer);
      }
    }
  }

  /**
   * Draws the generated frame between previousSlot and currentSlot straight into the default
   * framebuffer's back buffer, at destinationWidth by destinationHeight. All state it changes is
   * saved first, including only the texture units the chosen configuration binds, and restored in
   * finally even if a pass throws.
   */
  public void buildIntermediate(int previousSlot, int currentSlot,
      FrameGenerationMode mode, boolean excludeHud, boolean excludeFirstPersonHand,
      boolean irisShaderActive,
      int destinationWidth, int destinationHeight) {
    ensureOpen();
    previousSlot = requireSlot(previousSlot);
    currentSlot = requireSlot(currentSlot);
    // A null mode falls back to SUPERPOSITION; every mode other than MOTION_BLUR takes the overlay
    // path below.
    mode = mode == null ? FrameGenerationMode.SUPERPOSITION : mode;
    int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    int previousVertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
    int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    // Only units this configuration binds are saved and restored; for example, overlay without
    // exclusions touches units 0 and 1 alone.
    int[] textureUnits = textureUnitsFor(mode, excludeHud, excludeFirstPersonHand);
    for (int unit : textureUnits) {
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
      // Saved into fields rather than locals, indexed by unit number.
      this.savedTextures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      this.savedSamplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
    }
    boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
    boolean rasterizerDiscard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
    boolean colorLogicOp = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
    boolean sampleAlphaToCoverage = GL11.glIsEnabled(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);
    boolean sampleCoverage = GL11.glIsEnabled(GL13.GL_SAMPLE_COVERAGE);
    boolean framebufferSrgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
    boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    // Viewport and write mask are read into stack buffers that live until the try block closes,
    // which covers the finally that reads them.
    try (MemoryStack stack = MemoryStack.stackPush()) {
      IntBuffer viewport = stack.mallocInt(4);
      GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
      ByteBuffer colorMask = stack.malloc(4);
      GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
      try {
        // Same switch set as buildHandMask; any of them would otherwise alter or drop fragments of
        // the fullscreen write.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
        GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
        GL11.glDisable(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);
        GL11.glDisable(GL13.GL_SAMPLE_COVERAGE);
        GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
        GL11.glDepthMask(false);
        GL11.glColorMask(true, true, true, true);
        // Sampler objects on the used units are unbound so each texture's own filtering and
        // clamp-to-edge apply.
        for (int unit : textureUnits) {
          GL33.glBindSampler(unit, 0);
        }
        GL30.glBindVertexArray(this.vertexArray);
        // The motion path runs two passes in order: the field pass writes motionTexture, and the
        // interpolation pass then reads it on unit 3.
        if (mode == FrameGenerationMode.MOTION_BLUR) {
          buildMotionField(previousSlot, currentSlot, excludeHud,
              excludeFirstPersonHand);
          buildMotionIntermediate(previousSlot, currentSlot, excludeHud,
              excludeFirstPersonHand, irisShaderActive,
              destinationWidth, destinationHeight);
        } else {
          // A single pass that averages the two inputs.
          buildOverlayIntermediate(previousSlot, currentSlot, excludeHud,
              excludeFirstPersonHand, irisShaderActive,
              destinationWidth, destinationHeight);
        }
      } finally {
        GL11.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0,
            colorMask.get(2) != 0, colorMask.get(3) != 0);
        GL11.glDepthMask(depthMask);
        restoreCapability(GL30.GL_FRAMEBUFFER_SRGB, framebufferSrgb);
        restoreCapability(GL11.GL_SCISSOR_TEST, scissor);
        restoreCapability(GL11.GL_STENCIL_TEST, stencil);
        restoreCapability(GL30.GL_RASTERIZER_DISCARD, rasterizerDiscard);
        restoreCapability(GL11.GL_COLOR_LOGIC_OP, colorLogicOp);
        restoreCapability(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE, sampleAlphaToCoverage);
        restoreCapability(GL13.GL_SAMPLE_COVERAGE, sampleCoverage);
        restoreCapability(GL11.GL_CULL_FACE, cull);
        restoreCapability(GL11.GL_DEPTH_TEST, depth);
        restoreCapability(GL11.GL_BLEND, blend);
        GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2),
            viewport.get(3));
        GL30.glBindVertexArray(previousVertexArray);
        GL20.glUseProgram(previousProgram);
        // Restores exactly the unit list saved above, then the active unit, so units outside the
        // list are never touched.
        for (int unit : textureUnits) {
          GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
          GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.savedTextures[unit]);
          GL33.glBindSampler(unit, this.savedSamplers[unit]);
        }
        GL13.glActiveTexture(previousActiveTexture);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
        restoreDrawBuffer(previousDrawBuffer);
      }
    }
  }

  /**
   * Returns the unit list that matches the binds of the chosen build path. Both-flags is tested
   * first and hand alone second, so each of the four flag combinations maps to its own list in
   * each mode.
   */
  private static int[] textureUnitsFor(FrameGenerationMode mode, boolean excludeHud,
      boolean excludeFirstPersonHand) {
    if (mode == FrameGenerationMode.MOTION_BLUR) {
      if (excludeHud && excludeFirstPersonHand) {
        return MOTION_ALL_UNITS;
      }
      if (excludeFirstPersonHand) {
        return MOTION_HAND_UNITS;
      }
      return excludeHud ? MOTION_HUD_UNITS : MOTION_BASE_UNITS;
    }
    if (excludeHud && excludeFirstPersonHand) {
      return OVERLAY_ALL_UNITS;
    }
    if (excludeFirstPersonHand) {
      return OVERLAY_HAND_UNITS;
    }
    return excludeHud ? OVERLAY_HUD_UNITS : OVERLAY_BASE_UNITS;
  }

  /**
   * Single fullscreen pass with the overlay program. Unit 2 and the hand units are bound only when
   * their protection is on, matching the shader branches that read them.
   */
  private void buildOverlayIntermediate(int previousSlot, int currentSlot,
      boolean excludeHud, boolean excludeFirstPersonHand, boolean irisShaderActive,
      int destinationWidth, int destinationHeight) {
    int previousInput = selectInputTexture(previousSlot, excludeHud,
        excludeFirstPersonHand);
    int currentInput = selectInputTexture(currentSlot, excludeHud,
        excludeFirstPersonHand);
    // Draws to the default back buffer at the destination size. texCoord from the fullscreen
    // triangle scales lookups into the width-by-height slot textures to any destination size.
    beginShaderPass(0, destinationWidth, destinationHeight, this.overlayProgram);
    bindTexture(0, previousInput);
    bindTexture(1, currentInput);
    if (excludeHud) {
      bindTexture(2, this.fullTextures[previousSlot]);
    }
    // The previous pre-HUD capture serves both protections: as the color restored under the hand,
    // and as the reference the HUD test compares the full capture against.
    if (excludeHud || excludeFirstPersonHand) {
      bindTexture(7, this.preHudTextures[previousSlot]);
    }
    // Hand-test inputs: four masks on units 3 to 6, the current pre-HUD capture, and the world
    // captures the pre-HUD images are compared with.
    if (excludeFirstPersonHand) {
      bindHandMaskTextures(3, previousSlot, currentSlot);
      bindTexture(8, this.preHudTextures[currentSlot]);
      bindTexture(9, this.worldTextures[previousSlot]);
      bindTexture(10, this.worldTextures[currentSlot]);
    }
    // Flags are uploaded while the overlay program is bound, which beginShaderPass did above.
    this.overlayProtectionFlags = setProtectionFlagsIfChanged(
        this.overlayProtectionFlags, this.overlayProtectHudLocation,
        this.overlayProtectHandLocation, this.overlayIrisShaderLocation,
        excludeHud, excludeFirstPersonHand, irisShaderActive);
    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
  }

  /**
   * Chooses the base input for a slot: both exclusions use the world capture, HUD alone uses the
   * pre-HUD capture, and hand alone or no exclusion uses the full capture.
   */
  private int selectInputTexture(int slot, boolean excludeHud,
      boolean excludeFirstPersonHand) {
    if (excludeHud) {
      return excludeFirstPersonHand ? this.worldTextures[slot] : this.preHudTextures[slot];
    }
    return this.fullTextures[slot];
  }

  /**
   * Renders the estimation shader into motionTexture at motionWidth by motionHeight, from the same
   * inputs the interpolation pass reads. Its sourceSize stays the full frame size, so its pixel
   * steps are full-resolution pixels.
   */
  private void buildMotionField(int previousSlot, int currentSlot,
      boolean excludeHud, boolean excludeFirstPersonHand) {
    int previousInput = selectInputTexture(previousSlot, excludeHud,
        excludeFirstPersonHand);
    int currentInput = selectInputTexture(currentSlot, excludeHud,
        excludeFirstPersonHand);
    // The viewport is the reduced field size, so each fragment estimates one cell, sampling the
    // full-size inputs at that cell's center.
    beginShaderPass(this.motionFramebuffer, this.motionWidth, this.motionHeight,
        this.motionEstimationProgram);
    bindTexture(0, previousInput);
    bindTexture(1, currentInput);
    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
  }

  /**
   * Full-resolution pass that warps the inputs along the field. Units follow
   * configureMotionSamplers: the field is on 3, so the previous pre-HUD capture goes on 8 here
   * rather than 7 as in the overlay pass.
   */
  private void buildMotionIntermediate(int previousSlot, int currentSlot,
      boolean excludeHud, boolean excludeFirstPersonHand, boolean irisShaderActive,
      int destinationWidth, int destinationHeight) {
    int previousInput = selectInputTexture(previousSlot, excludeHud,
        excludeFirstPersonHand);
    int currentInput = selectInputTexture(currentSlot, excludeHud,
        excludeFirstPersonHand);
    // The viewport switches back to the destination size for the per-pixel pass.
    beginShaderPass(0, destinationWidth, destinationHeight,
        this.motionInterpolationProgram);
    bindTexture(0, previousInput);
    bindTexture(1, currentInput);
    // The shader reads the field with texelFetch, so its filter setting does not affect the
    // four-cell search.
    bindTexture(3, this.motionTexture);
    if (excludeHud) {
      bindTexture(2, this.fullTextures[previousSlot]);
    }
    if (excludeHud || excludeFirstPersonHand) {
      bindTexture(8, this.preHudTextures[previousSlot]);
    }
    if (excludeFirstPersonHand) {
      bindHandMaskTextures(4, previousSlot, currentSlot);
      bindTexture(9, this.preHudTextures[currentSlot]);
      bindTexture(10, this.worldTextures[previousSlot]);
      bindTexture(11, this.worldTextures[currentSlot]);
    }
    // Uses the motion program's own flag cache; the overlay cache cannot be reused because the two
    // programs keep separate uniform values.
    this.motionProtectionFlags = setProtectionFlagsIfChanged(
        this.motionProtectionFlags, this.motionProtectHudLocation,
        this.motionProtectHandLocation, this.motionIrisShaderLocation,
        excludeHud, excludeFirstPersonHand, irisShaderActive);
    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
  }

  /**
   * Binds previous layers 0 and 1, then current layers 0 and 1, on four consecutive units. The
   * order matches the sampler declarations starting at firstUnit: 3 for overlay, 4 for motion.
   */
  private void bindHandMaskTextures(int firstUnit, int previousSlot,
      int currentSlot) {
    bindTexture(firstUnit, this.handMaskTextures[previousSlot][0]);
    bindTexture(firstUnit + 1, this.handMaskTextures[previousSlot][1]);
    bindTexture(firstUnit + 2, this.handMaskTextures[currentSlot][0]);
    bindTexture(firstUnit + 3, this.handMaskTextures[currentSlot][1]);
  }

  // Uploads the protection uniforms only when the packed flag bits differ from the last upload.
  private static int setProtectionFlagsIfChanged(int previousFlags,
      int hudLocation, int handLocation, int irisLocation,
      boolean protectHud, boolean protectHand, boolean irisShaderActive) {
    // Packs the booleans into bits 1, 2 and 4; for example, HUD and hand on with the shader flag
    // off gives 3.
    int flags = (protectHud ? 1 : 0) | (protectHand ? 2 : 0)
        | (irisShaderActive ? 4 : 0);
    if (flags == previousFlags) {
      return previousFlags;
    }
    // The writes go to the program currently in use, so callers bind the matching program first.
    GL20.glUniform1i(hudLocation, protectHud ? 1 : 0);
    GL20.glUniform1i(handLocation, protectHand ? 1 : 0);
    GL20.glUniform1i(irisLocation, irisShaderActive ? 1 : 0);
    return flags;
  }

  /**
   * Binds the target and program for a fullscreen pass and sets the viewport to the pass size.
   */
  private static void beginShaderPass(int framebuffer, int passWidth, int passHeight,
      int program) {
    GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
    // The default framebuffer (0) has no color attachments, so it draws to GL_BACK; framebuffer
    // objects draw to attachment 0.
    GL11.glDrawBuffer(framebuffer == 0 ? GL11.GL_BACK : GL30.GL_COLOR_ATTACHMENT0);
    GL11.glViewport(0, 0, passWidth, passHeight);
    GL20.glUseProgram(program);
  }

  /**
   * Uploads the frame size as sourceSize to the three programs that declare it, binding each in
   * turn, and restores the caller's program in finally.
   */
  private void updateSourceSizeUniforms() {
    int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    try {
      GL20.glUseProgram(this.handMaskProgram);
      GL20.glUniform2f(this.handMaskSourceSizeLocation, this.width, this.height);
      GL20.glUseProgram(this.motionEstimationProgram);
      GL20.glUniform2f(this.motionEstimationSourceSizeLocation, this.width,
          this.height);
      GL20.glUseProgram(this.motionInterpolationProgram);
      GL20.glUniform2f(this.motionInterpolationSourceSizeLocation, this.width,
          this.height);
    } finally {
      GL20.glUseProgram(previousProgram);
    }
  }

  /**
   * Blits the slot's full capture to the back buffer, scaled to the destination size.
   */
  public void presentFull(int slot, int destinationWidth, int destinationHeight) {
    present(this.fullFramebuffers[requireSlot(slot)], destinationWidth,
        destinationHeight);
  }

  /**
   * Copies width by height pixels from any texture into a target: it attaches the texture to
   * sourceFramebuffer and blits with nearest filtering. Because source and destination regions
   * match, the copy is exact.
   */
  private void captureTexture(int sourceTexture, int destinationFramebuffer) {
    ensureOpen();
    int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
    int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
    boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    try {
      // The source texture goes on color attachment 0 of the read framebuffer, and reading from
      // attachment 0 selects it.
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.sourceFramebuffer);
      GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
          GL11.GL_TEXTURE_2D, sourceTexture, 0);
      GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destinationFramebuffer);
      GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
      // Blits are clipped by the scissor test, so it is disabled for the copy and restored in
      // finally.
      GL11.glDisable(GL11.GL_SCISSOR_TEST);
      GL30.glBlitFramebuffer(0, 0, this.width, this.height,
          0, 0, this.width, this.height,
          GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
    } finally {
      restoreCapability(GL11.GL_SCISSOR_TEST, scissor);
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
      GL11.glReadBuffer(previousReadBuffer);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
      restoreDrawBuffer(previousDrawBuffer);
    }
  }

  /**
   * Same copy as captureTexture, but reads a chosen color buffer of an existing framebuffer
   * instead of attaching a texture.
   */
  private void captureFramebufferColor(int source, int sourceBuffer,
      int destinationFramebuffer) {
    int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
    int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
    boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    try {
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source);
      GL11.glReadBuffer(sourceBuffer);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destinationFramebuffer);
      GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
      GL11.glDisable(GL11.GL_SCISSOR_TEST);
      GL30.glBlitFramebuffer(0, 0, this.width, this.height,
          0, 0, this.width, this.height,
          GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
    } finally {
      restoreCapability(GL11.GL_SCISSOR_TEST, scissor);
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
      GL11.glReadBuffer(previousReadBuffer);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
      restoreDrawBuffer(previousDrawBuffer);
    }
  }

  /**
   * Returns the first draw buffer not set to GL_NONE, or GL_NONE when all are off.
   */
  private static int firstActiveDrawBuffer() {
    // Checks at most eight buffers, even if the driver reports more.
    int maximum = Math.min(8, GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS));
    for (int index = 0; index < maximum; index++) {
      // The GL_DRAW_BUFFERi enums are consecutive, so adding the index walks them in order.
      int buffer = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + index);
      if (buffer != GL11.GL_NONE) {
        return buffer;
      }
    }
    return GL11.GL_NONE;
  }

  /**
   * Blits from width by height to the destination size with nearest filtering; 1280x720 into
   * 2560x1440 repeats each source pixel in a 2x2 block.
   */
  private void present(int sourceFramebuffer, int destinationWidth,
      int destinationHeight) {
    int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
    int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
    boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    try {
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, sourceFramebuffer);
      GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
      // Always targets the default framebuffer's back buffer, whatever the caller had bound.
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
      GL11.glDrawBuffer(GL11.GL_BACK);
      GL11.glDisable(GL11.GL_SCISSOR_TEST);
      GL30.glBlitFramebuffer(0, 0, this.width, this.height,
          0, 0, destinationWidth, destinationHeight,
          GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
    } finally {
      restoreCapability(GL11.GL_SCISSOR_TEST, scissor);
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
      GL11.glReadBuffer(previousReadBuffer);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
      restoreDrawBuffer(previousDrawBuffer);
    }
  }

  /**
   * Leaves the given unit active; callers restore the active unit afterwards.
   */
  private static void bindTexture(int unit, int texture) {
    GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
  }

  /**
   * Creates a 2D texture with no storage, using unit 0, and restores that unit's binding and the
   * active unit before returning.
   */
  private static int createTexture(int filter) {
    int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    GL13.glActiveTexture(GL13.GL_TEXTURE0);
    int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    int texture = GL11.glGenTextures();
    try {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
      // Clamp to edge, so lookups past the border repeat edge texels instead of wrapping to the
      // opposite side.
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
          GL12.GL_CLAMP_TO_EDGE);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
          GL12.GL_CLAMP_TO_EDGE);
      // A single mip level keeps the texture complete without mipmaps.
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
    } finally {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
      GL13.glActiveTexture(previousActiveTexture);
    }
    return texture;
  }

  /**
   * Allocates (or reallocates) storage for the texture at the given size, attaches it as color 0
   * of the framebuffer, and throws if the framebuffer is incomplete. Bindings are restored in
   * finally, even on failure.
   */
  private static void allocateAndAttach(int framebuffer, int texture, int width,
      int height, int internalFormat, int type) {
    int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    GL13.glActiveTexture(GL13.GL_TEXTURE0);
    int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    try {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
      // A null pointer (0L) allocates without uploading. GL_RGBA describes client data that is
      // never read, so the same call works for R8 and RGBA16F.
      GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height,
          0, GL11.GL_RGBA, type, 0L);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
      GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER,
          GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
      // Runs while the target framebuffer is still bound to GL_DRAW_FRAMEBUFFER, which is what
      // glCheckFramebufferStatus inspects.
      requireFramebufferComplete(GL30.GL_DRAW_FRAMEBUFFER, "destination");
    } finally {
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
      GL13.glActiveTexture(previousActiveTexture);
    }
  }

  /**
   * Sets the overlay program's sampler-to-unit mapping once; buildOverlayIntermediate binds
   * textures to these same units.
   */
  private static void configureOverlaySamplers(int program) {
    configureSampler(program, "previousWorld", 0);
    configureSampler(program, "currentWorld", 1);
    configureSampler(program, "protectedFull", 2);
    configureSampler(program, "previousSolidHandMask", 3);
    configureSampler(program, "previousTranslucentHandMask", 4);
    configureSampler(program, "currentSolidHandMask", 5);
    configureSampler(program, "currentTranslucentHandMask", 6);
    configureSampler(program, "previousPreHud", 7);
    configureSampler(program, "currentPreHud", 8);
    configureSampler(program, "previousScene", 9);
    configureSampler(program, "currentScene", 10);
  }

  /**
   * Same layout as the overlay program, except motionField takes unit 3 and every later sampler
   * moves one unit higher.
   */
  private static void configureMotionSamplers(int program) {
    configureSampler(program, "previousWorld", 0);
    configureSampler(program, "currentWorld", 1);
    configureSampler(program, "protectedFull", 2);
    configureSampler(program, "motionField", 3);
    configureSampler(program, "previousSolidHandMask", 4);
    configureSampler(program, "previousTranslucentHandMask", 5);
    configureSampler(program, "currentSolidHandMask", 6);
    configureSampler(program, "currentTranslucentHandMask", 7);
    configureSampler(program, "previousPreHud", 8);
    configureSampler(program, "currentPreHud", 9);
    configureSampler(program, "previousScene", 10);
    configureSampler(program, "currentScene", 11);
  }

  /**
   * The program must be in use when this runs, because glUniform1i writes to the current program.
   */
  private static void configureSampler(int program, String name, int unit) {
    GL20.glUniform1i(requireUniform(program, name), unit);
  }

  /**
   * GL reports -1 for names that don't exist or that the compiler dropped as unused. A shader edit
   * that stops reading a uniform therefore makes the constructor throw here.
   */
  private static int requireUniform(int program, String name) {
    int location = GL20.glGetUniformLocation(program, name);
    if (location < 0) {
      throw new IllegalStateException("Missing frame shader uniform " + name);
    }
    return location;
  }

  /**
   * Compiles both stages, links them and returns the program. The shader objects are deleted in
   * finally; GL keeps attached shaders alive until the program is deleted.
   */
  private static int createProgram(String vertexSource, String fragmentSource) {
    int vertexShader = compileShader(GL20.GL_VERTEX_SHADER, vertexSource);
    int fragmentShader = compileShader(GL20.GL_FRAGMENT_SHADER, fragmentSource);
    int program = GL20.glCreateProgram();
    try {
      GL20.glAttachShader(program, vertexShader);
      GL20.glAttachShader(program, fragmentShader);
      GL20.glLinkProgram(program);
      if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
        throw new IllegalStateException("Could not link frame-blend shader: "
            + GL20.glGetProgramInfoLog(program));
      }
      return program;
    } catch (Throwable throwable) {
      GL20.glDeleteProgram(program);
      throw throwable;
    } finally {
      GL20.glDeleteShader(vertexShader);
      GL20.glDeleteShader(fragmentShader);
    }
  }

  /**
   * Compiles one stage. On failure, the log is read before the shader is deleted, then thrown.
   */
  private static int compileShader(int type, String source) {
    int shader = GL20.glCreateShader(type);
    GL20.glShaderSource(shader, source);
    GL20.glCompileShader(shader);
    if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
      String log = GL20.glGetShaderInfoLog(shader);
      GL20.glDeleteShader(shader);
      throw new IllegalStateException("Could not compile frame-blend shader: " + log);
    }
    return shader;
  }

  /**
   * Throws with the status code in hex when the framebuffer bound to target is incomplete.
   */
  private static void requireFramebufferComplete(int target, String role) {
    int status = GL30.glCheckFramebufferStatus(target);
    if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
      throw new IllegalStateException("Incomplete " + role + " framebuffer: 0x"
          + Integer.toHexString(status));
    }
  }

  /**
   * Runs after the caller's draw framebuffer is bound again. glDrawBuffer also switches off every
   * other draw buffer of a framebuffer with several, such as Iris' hand target, so it runs only
   * when the first one was changed.
   */
  private static void restoreDrawBuffer(int drawBuffer) {
    // GL_DRAW_BUFFER reports only buffer 0, so a matching first buffer is taken as an unchanged
    // setup.
    if (GL11.glGetInteger(GL11.GL_DRAW_BUFFER) != drawBuffer) {
      GL11.glDrawBuffer(drawBuffer);
    }
  }

  /**
   * Sets a capability back to a value saved earlier with glIsEnabled.
   */
  private static void restoreCapability(int capability, boolean enabled) {
    if (enabled) {
      GL11.glEnable(capability);
    } else {
      GL11.glDisable(capability);
    }
  }

  /**
   * Returns the slot so callers can validate and reassign in one statement; valid slots are 0 and
   * 1.
   */
  private int requireSlot(int slot) {
    if (slot < 0 || slot >= SLOT_COUNT) {
      throw new IllegalArgumentException("Invalid frame slot " + slot);
    }
    return slot;
  }

  /**
   * Valid layers are 0 and 1, matching the second index of the hand-mask arrays.
   */
  private int requireHandLayer(int layer) {
    if (layer < 0 || layer >= HAND_LAYER_COUNT) {
      throw new IllegalArgumentException("Invalid hand layer " + layer);
    }
    return layer;
  }

  private void ensureOpen() {
    if (this.closed) {
      throw new IllegalStateException("Frame-blend pipeline is closed");
    }
  }

  /**
   * Deletes the GL objects; repeated calls return immediately, and methods that call ensureOpen
   * throw afterwards.
   */
  @Override
  public void close() {
    if (this.closed) {
      return;
    }
    // Marked closed before deleting, so a failure partway through still blocks reuse and a second
    // delete pass.
    this.closed = true;
    GL30.glDeleteFramebuffers(this.sourceFramebuffer);
    GL30.glDeleteFramebuffers(this.handBeforeFramebuffer);
    GL30.glDeleteFramebuffers(this.handAfterFramebuffer);
    GL30.glDeleteFramebuffers(this.motionFramebuffer);
    // The array overloads delete the names for both slots in one call.
    GL30.glDeleteFramebuffers(this.worldFramebuffers);
    GL30.glDeleteFramebuffers(this.fullFramebuffers);
    GL30.glDeleteFramebuffers(this.preHudFramebuffers);
    for (int slot = 0; slot < SLOT_COUNT; slot++) {
      GL30.glDeleteFramebuffers(this.handMaskFramebuffers[slot]);
    }
    GL11.glDeleteTextures(this.motionTexture);
    GL11.glDeleteTextures(this.worldTextures);
    GL11.glDeleteTextures(this.fullTextures);
    GL11.glDeleteTextures(this.preHudTextures);
    GL11.glDeleteTextures(this.handBeforeTexture);
    GL11.glDeleteTextures(this.handAfterTexture);
    for (int slot = 0; slot < SLOT_COUNT; slot++) {
      GL11.glDeleteTextures(this.handMaskTextures[slot]);
    }
    GL20.glDeleteProgram(this.overlayProgram);
    GL20.glDeleteProgram(this.handMaskProgram);
    GL20.glDeleteProgram(this.motionEstimationProgram);
    GL20.glDeleteProgram(this.motionInterpolationProgram);
    GL30.glDeleteVertexArrays(this.vertexArray);
  }
}
