/*
 * Starts the program through sp2.main, finds its new window by title and drives its panel: fields
 * are set and a mouse press is dispatched on the Swing event thread, then the panel is painted
 * into an off-screen image whose white pixels are checked. Each test calls start first, since
 * press and render need the panel it returns. Every window a test opens is kept in frames and
 * disposed after the test.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Starts the program through its main, presses the mouse on its panel and reads what it paints. */
public class sp2Test {

  List<Frame> frames = new ArrayList<>();

  @After
  public void close() {
    for (Frame f : frames) f.dispose();
  }

  /** Calls sp2.main and returns the panel of the window it opens. */
  sp2 start() throws Exception {
    // Snapshot of the frames already open, so a second start in the same test, as in the fold-rule
    // test, does not pick up the earlier window again.
    List<Frame> before = Arrays.asList(Frame.getFrames());
    sp2.main(new String[0]);
    for (Frame f : Frame.getFrames())
      if (!before.contains(f) && f.getTitle().equals("La symétrie perturbée v2")) {
        frames.add(f);
        // The curve panel is taken to be the first child of the content pane.
        sp2 p = (sp2) ((JFrame) f).getContentPane().getComponent(0);
        while (p.getWidth() == 0) Thread.sleep(10);
        render(p);    // as the window does when it first shows
        return p;
      }
    throw new AssertionError("no window opened");
  }

  /** Fills the fields, then presses the mouse at (x, y) through the panel's listener. */
  void press(sp2 p, String orientation, String iterations, String length, int x, int y) throws Exception {
    // invokeAndWait runs the edits and the press on the event thread and returns only after the
    // listener has handled them, so the fields can be read and the panel painted right after.
    SwingUtilities.invokeAndWait(() -> {
      p.orientationField.setText(orientation);
      p.iterField.setText(iterations);
      p.lengthField.setText(length);
      p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
    });
  }

  BufferedImage render(sp2 p) throws Exception {
    // The image takes the panel's current size, so after a resize its centre moves with the panel.
    BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(() -> {
      Graphics g = img.getGraphics();
      p.paint(g);
      g.dispose();
    });
    return img;
  }

  static int[] pixels(BufferedImage img) {
    return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
  }

  static boolean white(BufferedImage img, int x, int y) {
    // getRGB returns opaque ARGB, so white is 0xFFFFFFFF and any other value counts as not drawn.
    return img.getRGB(x, y) == 0xFFFFFFFF;
  }

  @Test
  public void startDrawsTheDefaultCurveFromTheCentre() throws Exception {
    sp2 p = start();
    BufferedImage img = render(p);
    int cx = p.getWidth()/2, cy = p.getHeight()/2;
    // East 16, left turn north 16, left turn west 16, right turn north 16, each turn cut by a
    // diagonal of half a step; it ends at (cx - 4, cy - 44).
    assertTrue(white(img, cx + 10, cy));
    assertTrue(white(img, cx + 20, cy - 10));
    assertTrue(white(img, cx + 10, cy - 24));
    assertTrue(white(img, cx - 2, cy - 26));
    assertTrue(white(img, cx - 4, cy - 44));
    assertFalse(white(img, cx - 4, cy - 46));
    assertFalse(white(img, cx + 10, cy - 10));
  }

  @Test
  public void mousePressReadsTheFieldsAndDrawsFromThePressedPoint() throws Exception {
    sp2 p = start();
    int cx = p.getWidth()/2, cy = p.getHeight()/2;
    press(p, "n", "3", "5", 100, 150);
    // Pressing rewrites the fields: the orientation comes back upper-cased and the length is shown
    // as a double.
    assertEquals("N", p.orientationField.getText());
    assertEquals("3", p.iterField.getText());
    assertEquals("5.0", p.lengthField.getText());
    BufferedImage img = render(p);
    // North from (100, 150), turns L L R L L R R: the last two lines are south at x = 85, then
    // west to (72, 182).
    assertTrue(white(img, 100, 143));
    assertTrue(white(img, 85, 172));
    assertTrue(white(img, 75, 182));
    assertFalse(white(img, 68, 182));
    assertFalse(white(img, cx + 10, cy));

    // An empty orientation, non-numeric iterations and a negative length are all refused: each
    // field goes back to its last accepted value and the curve stays the same.
    press(p, "", "trois", "-1", 100, 150);
    assertEquals("N", p.orientationField.getText());
    assertEquals("3", p.iterField.getText());
    assertEquals("5.0", p.lengthField.getText());
    img = render(p);
    assertTrue(white(img, 85, 172));
    assertTrue(white(img, 75, 182));

    // 25 iterations are refused too, leaving 3 in the field and the same drawing.
    press(p, "N", "25", "5", 100, 150);
    assertEquals("3", p.iterField.getText());
    assertTrue(white(render(p), 75, 182));
  }

  @Test
  public void resizeRecentresTheCurve() throws Exception {
    sp2 p = start();
    press(p, "N", "2", "8", 100, 150);
    assertTrue(white(render(p), 100, 145));
    // Shrinking the panel makes it start from the new centre, not from the pressed point, so the
    // first northward line now runs above (cx, cy).
    SwingUtilities.invokeAndWait(() -> p.setSize(p.getWidth() - 200, p.getHeight() - 100));
    BufferedImage img = render(p);
    int cx = p.getWidth()/2, cy = p.getHeight()/2;
    assertFalse(white(img, 100, 145));
    assertTrue(white(img, cx, cy - 5));
  }

  static void assertFoldRule(sp2 p, int turns) {
    for (int k = 1; k <= turns; k++) {
      // Strip the factors of 2 from k; turn k is left when the odd part is 1 mod 4. For example, k
      // = 6 gives 3 and (3 - 1)/2 = 1, a right turn, while k = 5 gives (5 - 1)/2 = 2, a left turn.
      int odd = k;
      while (odd % 2 == 0) odd /= 2;
      // Turn k is bit (k - 1) % 8 of byte (k - 1)/8 in moves; for example, k = 10 uses mask 1 of
      // byte 1.
      boolean left = (p.moves[(k - 1)/8] & p.bitMasks[(k - 1)%8]) != 0;
      assertEquals("turn " + k, (odd - 1)/2 % 2 == 0, left);
    }
  }

  @Test
  public void turnsFollowTheFoldRuleAtOnceOrInStepsAndGoingBackDrawsTheSame() throws Exception {
    sp2 once = start();
    press(once, "E", "12", "2", 400, 400);
    BufferedImage first = render(once);
    // 12 iterations give 2^12 - 1 = 4095 turns.
    assertFoldRule(once, 4095);

    sp2 steps = start();
    // The same panel grows from 5 to 12 iterations, and further down shrinks to 4 and grows back;
    // both must match the one-step result pixel for pixel.
    press(steps, "E", "5", "2", 400, 400);
    render(steps);
    press(steps, "E", "12", "2", 400, 400);
    BufferedImage twelve = render(steps);
    assertFoldRule(steps, 4095);
    assertArrayEquals(pixels(first), pixels(twelve));

    press(steps, "E", "4", "2", 400, 400);
    render(steps);
    press(steps, "E", "12", "2", 400, 400);
    assertArrayEquals(pixels(twelve), pixels(render(steps)));
  }
}
