import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * La symétrie perturbée<br>
 *   A vector of bits is used to
 * represent the curve.
 */
public class sp2 extends JPanel implements MouseListener {
  
  static final long serialVersionUID = 200418L;

  int xmax, ymax, iterations, originX, originY,
      direction, prevX, prevY, oldIterations;
  double stepLength, x, y, halfStep;
  char orientation;
  TextField iterField, lengthField, orientationField, statusField;
  byte[] bitMasks = {(byte) 0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1 };
  int steps;
  byte[] moves;   // 1 = left turn, 0 = right turn

  public sp2() {
  	Label lab;
    Font labelFont = new Font("SansSerif", Font.PLAIN, 10);

    add(lab = new Label("Orientation initiale (N, S, O, E)"));
    styleLabel(lab, labelFont);
    orientation = 'E';
    add(orientationField = new TextField("E", 1));

    add(lab = new Label("Itérations : "));
    styleLabel(lab, labelFont);
    iterations = 2;
    add(iterField = new TextField("2", 10));
    oldIterations = 1;
    moves = new byte[1];
    moves[0] = (byte) 0x80;	// first turn is a left turn (1)

    add(lab = new Label("Longueur d'un pas (en pixels)"));
    styleLabel(lab, labelFont);
    stepLength = 8;
    add(lengthField = new TextField("8.0", 10));
    halfStep = 0.5*stepLength;

    add(statusField = new TextField(20));
    statusField.setFont(labelFont);
    statusField.setBackground(Color.black);
    statusField.setForeground(Color.white);

    addMouseListener(this);
  }
  
  /** Appliquer une police et une couleur à une étiquette */
  private void styleLabel(Label lab, Font labelFont) {
    lab.setFont(labelFont);
    lab.setBackground(Color.black);
    lab.setForeground(Color.white);
  }
  
  /**
   * Init <i>x, y</i> and <i>direction</i> for a new curve.
   */
  public void init() {
    x = prevX = originX;
    y = prevY = originY;
    // Direction counts eighths of a turn clockwise from north, so N=0, E=2, S=4, O=6, and odd
    // values are diagonals.
    direction = "NESO".indexOf(orientation)*2;
  }     // init()
  
  /**
   * Move <i>distance</i> in the current direction and draw a line if
   * the pixel location has changed.
   * @param g the graphics context
   * @param distance in pixels to move
   */
  public void avance(Graphics g, double distance) {
    
    switch(direction) {
      case 1: case 2: case 3: x = x + distance; break;
      case 5: case 6: case 7: x = x - distance; break;
    }
    switch(direction) {
      case 0: case 1: case 7: y = y - distance; break;
      case 3: case 4: case 5: y = y + distance; break;
    }
            
    int xNew = (int) x;
    int yNew = (int) y;
    // The position is kept as a double, so fractional steps add up and a line is drawn only once
    // the truncated pixel changes.
    if (xNew != prevX || yNew != prevY) {
      g.drawLine(prevX, prevY, xNew, yNew);
      prevX = xNew;
      prevY = yNew;
    }
  }         // avance(...)
  
  /** Trace the curve */
  public void trace(Graphics g) {
    int move;
    int byteNo = 0;	// current byte in moves vector
    int bitNo = 0;		// current bit in byte

    avance(g, stepLength);

    // A curve of n iterations has 2^n - 1 turns, read in order from the most significant bit of
    // each byte.
    steps = (1 << iterations) - 1;
    for(int i=0; i < steps; i++) {
      // A 0 bit adds 1 (clockwise, a right turn) and a 1 bit adds 7, which is -1 modulo 8 (a left
      // turn).
      move = ((moves[byteNo] & bitMasks[bitNo]) == 0) ? 1 : 7;	// right or left
      avance(g, stepLength);
      direction = (direction + move) & 7;
      // Each 90° turn is split into two 45° turns around a half step, which cuts the corner
      // diagonally.
      avance(g, halfStep);
      direction = (direction + move) & 7;
      avance(g, stepLength);

      bitNo++;
      if (bitNo >= 8) {
        bitNo = 0;
        byteNo++;
      }
    }     // for(i=0; i < steps; i++)

    avance(g, stepLength);
  }       // trace(g)
  
  /**
   * paint fills the whole background itself, so no clearing happens first.
   */
  public void update(Graphics g) {
    paint(g);
  }	

  /** Number of bytes needed for <i>n</i> iterations (not less than 1) */
  private int byteCount(int n) { return 
    (n <= 3) ? 1 : 1 << (n - 3);
  }
  
  /** Complete the <i>moves</i> vector (bits) from <i>from</i> to <i>to</i> iterations. */
  private void calculate(int from, int to) {
    // Each pass makes iteration q+1 from iteration q: the old bits, then a 1, then the old bits
    // reversed and inverted. For q=1, 1 becomes 1,1,0.
    for(int q=from; q < to; q++) {
      steps = (1 << q) - 1;
      // This is the last bit of iteration q+1. Targets are written backwards from here, ending at
      // the middle bit 2^q - 1.
      int lastBitPos = (2 << q) - 2;		// target bit position in moves vector
      int bf = 0;		// source byte, bit numbers
      int bitf = 0;
      int bt = lastBitPos/8;	// target byte, bit numbers
      int bitt = lastBitPos%8;

      for(int i=0; i < steps; i++) {
        // Bits are only ever set, never cleared, so target bits must start at zero.
        if ((moves[bf] & bitMasks[bitf]) == 0) moves[bt] |= bitMasks[bitt];
        bitf++;	// increase source bits in step
        if (bitf >= 8) { bitf = 0; bf++; }

        bitt--;    // decrease target bits in step
        if (bitt < 0) { bitt = 7; bt--; }
      }

      moves[bt] |= bitMasks[bitt];	// last bit
    }
  }
  
  public void paint(Graphics g) {
    // The origin is re-centred only when the size changes, so a clicked origin survives a repaint.
    if (xmax != getWidth() || ymax != getHeight()) {
      xmax = getWidth();
      ymax = getHeight();
      originX = xmax/2;
      originY = ymax/2;
    }

    init();	// new curve

    if (iterations > oldIterations) {
      statusField.setText("Calcul en cours");
      int newByteCount = byteCount(iterations);
      int oldByteCount = moves.length;
      if (newByteCount > oldByteCount) {
        byte[] newMoves = new byte[newByteCount];
        System.arraycopy(moves, 0, newMoves, 0, byteCount(oldIterations));
        moves = newMoves;
      }

      calculate(oldIterations, iterations);
      oldIterations = iterations;
    }

    statusField.setText("Dessin en cours");
    g.setColor(Color.black);
    g.fillRect(0,0,xmax,ymax);
    g.setColor(Color.white);
    trace(g);
    statusField.setText("");
  }       // paint(g)
  
  public void mousePressed(MouseEvent me) {
    char newOrientation;

    String orientationText = orientationField.getText().toUpperCase();
    if (!orientationText.isEmpty()) {
      newOrientation = orientationText.charAt(0);

      if ("NSOE".indexOf(newOrientation) != -1) orientation = newOrientation;
    }
    orientationField.setText(Character.toString(orientation));

    int newIterations = iterations;
    try {
      newIterations = Integer.parseInt(iterField.getText());
      // Non-numeric, non-positive or too large input keeps the previous value, and that value is
      // written back into the field. Past 24 a drawing takes seconds; past 30 the shifts overflow.
      if (newIterations > 0 && newIterations <= 24) iterations = newIterations;
    }
    catch (NumberFormatException nfe) { }
    iterField.setText(Integer.toString(iterations));

    try {
      double newStepLength =
        Double.parseDouble(lengthField.getText());
      if (newStepLength > 0)
        stepLength = newStepLength;
    }
    catch (NumberFormatException nfe) { }
    lengthField.setText(Double.toString(stepLength));
    halfStep = 0.5*stepLength;


    originX = me.getX();
    originY = me.getY();
    init();
    repaint();
  }	// mousePressed()
  
  public void mouseReleased(MouseEvent me) { }
  public void mouseClicked(MouseEvent me) { }
  public void mouseEntered(MouseEvent me) { }
  public void mouseExited(MouseEvent me) { }

/**
 *  Shows the curve in a window.
 */
  public static void main(String args[]) {
      int width = 800;
      int height = 800;
      sp2 lsp = new sp2();
      JFrame f = new JFrame("La symétrie perturbée v2");
      f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      f.add(lsp);
      f.setSize(width,height);
      f.setVisible(true);
  }
}                       // class sp2
