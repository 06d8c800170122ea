/*
 * Builds each resource file in memory with java.awt drawing and DataOutputStream, then saves it
 * whole through write() into the folder that main puts in dir. Images are stored as records: a
 * flag byte, a 16-bit length and the PNG bytes. Short number lists are stored as a count byte
 * followed by the values. Piece footprints come from SHAPES through cells(), which feeds both the
 * sprite frames and the plot cells of every level map, so a piece's sprite and its plots share one
 * shape. The byte layouts follow what Game reads back, such as readExtras for the tail of each
 * level block and the texts Game.fire and stepText index.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as the only argument: the language list /li,
 * the texts /l0 (English) and /l1 (Czech), the images /i, the sounds /s, the sprites /sd and /si,
 * and the 13 level maps /bd with their tiles /bi. The art is placeholder art: plain shapes and
 * labels; the sounds are short MIDI tunes. The maven build runs it before compiling.
 */
public class MakeResources {

   /**
    * Output folder. main sets it before any writer runs, and write() resolves every file name
    * against it.
    */
   static File dir;

   public static void main(String[] args) throws IOException {
      // The folder is the first argument, so with no argument main throws before anything is
      // written. The result of mkdirs is not checked, so a folder that cannot be made surfaces as
      // a FileOutputStream error in write().
      dir = new File(args[0]);
      dir.mkdirs();
      // The writers share nothing but dir. Each one throws on an I/O error, which stops main, so
      // the files after a failing writer are not written.
      languages();
      // The language number names the file, /l0 or /l1, in the same order that languages() lists
      // the rows.
      texts(0, ENGLISH, "Plots", "Plots: fit the right piece on every plot of the map. Every plot on the map takes one piece, and only one piece fits it: the one whose shape covers the plot cell for cell. Move the cursor, pick the piece and build. A plot built at the first try earns three stars; every wrong try costs stars, and the stars times the piece's value make your score.||Thirteen levels of building puzzles wait, from a few plots to whole quarters, with hints along the way and a tutorial on the first level.");
      texts(1, CZECH, "Parcely", "Parcely: na každou parcelu mapy postav správný díl. Každá parcela na mapě bere jeden díl a sedí na ni jen jeden: ten, jehož tvar ji pokryje pole po poli. Posuň kurzor, vyber díl a stav. Parcela postavená na první pokus dostane tři hvězdy; každý chybný pokus hvězdy ubírá a hvězdy krát hodnota dílu dávají skóre.||Čeká třináct úrovní stavebních hádanek, od několika parcel až po celé čtvrti, s radami na cestě a s výukou v první úrovni.");
      images();
      sounds();
      sprites();
      levels();
   }

   // ---- helpers -------------------------------------------------------------------------------

   static void write(String name, ByteArrayOutputStream bytes) throws IOException {
      // try-with-resources closes the file even when writeTo fails, and an existing file of that
      // name is overwritten.
      try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
         bytes.writeTo(out);
      }
   }

   /**
    * Color(argb, true) takes the high byte as alpha, so 0 gives a fully transparent image and
    * 0xFF-prefixed colours give an opaque one.
    */
   static BufferedImage image(int width, int height, int argb) {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(argb, true));
      g.fillRect(0, 0, width, height);
      g.dispose();
      return image;
   }

   static Graphics2D paint(BufferedImage image) {
      Graphics2D g = image.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      return g;
   }

   static void label(BufferedImage image, String text, int size, int rgb) {
      Graphics2D g = paint(image);
      g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
      // Color(rgb) ignores any high byte, so labels are always opaque, even on transparent images.
      g.setColor(new Color(rgb));
      // Centres the text. x halves the spare width, and the baseline (height + ascent - descent) /
      // 2 puts the middle of the glyph box on the middle of the image. With height 15, ascent 12
      // and descent 3, the baseline sits at 12.
      int x = (image.getWidth() - g.getFontMetrics().stringWidth(text)) / 2;
      int y = (image.getHeight() + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
      g.drawString(text, x, y);
      g.dispose();
   }

   static byte[] png(BufferedImage image) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // ImageIO's PNG writer keeps the alpha of TYPE_INT_ARGB images, so transparent backgrounds
      // stay transparent in the records.
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   /** One image record as GameCanvas.readImage reads it: flags, length, PNG. */
   static void record(DataOutputStream out, BufferedImage image, int flags) throws IOException {
      byte[] data = png(image);
      out.writeByte(flags);
      // writeShort keeps only the low 16 bits, so each PNG must stay under 65536 bytes for this
      // length to hold.
      out.writeShort(data.length);
      out.write(data);
   }

   static void bytes(DataOutputStream out, int... values) throws IOException {
      // Writes a count byte, then the low byte of each value, so a list holds at most 255 values
      // of one byte each. An empty call writes only a 0, which Game.readBytes reads as an empty
      // array.
      out.writeByte(values.length);
      for (int value : values) {
         out.writeByte(value);
      }
   }

   // ---- languages and texts -------------------------------------------------------------------

   static void languages() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Count, then each language's font size for Util.setFontSize (0 is the medium MIDP size).
      out.writeByte(2);
      out.writeByte(0);
      out.writeByte(0);
      // The rows of the first-run list are 15 pixels high.
      for (String name : new String[]{"English", "Čeština"}) {
         // One transparent 240x15 row per language, in the same order as the /l0 and /l1 files.
         BufferedImage row = image(240, 15, 0);
         label(row, name, 12, 0x102040);
         record(out, row, 0);
      }
      write("li", bytes);
   }

   static void table(DataOutputStream out, String[] strings) throws IOException {
      // Layout: a short count, then each string in writeUTF's modified UTF-8 with its own 2-byte
      // length, then a 16-bit sum.
      out.writeShort(strings.length);
      short sum = 0;
      for (String s : strings) {
         out.writeUTF(s);
         if (s.length() > 0) {
            // The short sum wraps on overflow and skips empty strings. For the English hints, 'F'
            // 70 + 'I' 73 + 'A' 65 gives 208.
            sum += s.charAt(0);
         }
      }
      out.writeShort(sum);
   }

   /** The main table has 198 entries; those not listed stay empty. */
   static String[] main(Object[] pairs) {
      // An index outside 0-197 in a pair list throws here. Unfilled slots hold empty strings
      // rather than null, so writeUTF never receives null.
      String[] strings = new String[198];
      java.util.Arrays.fill(strings, "");
      for (int i = 0; i < pairs.length; i += 2) {
         // Pairs alternate index and text, and a repeated index keeps the last text.
         strings[(Integer) pairs[i]] = (String) pairs[i + 1];
      }
      return strings;
   }

   static void texts(int language, Object[][] text, String name, String advert) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(name);
      out.writeUTF(advert);
      // text[0] fills the main table. Slots 160-172 are then overwritten with level names built
      // from text[1][0], from "Level 1" to "Level 13". Game.render draws strings[160 +
      // selectedLevel] in the top bar, so the pair lists leave 160-172 free.
      String[] strings = main(text[0]);
      for (int level = 0; level < 13; ++level) {
         strings[160 + level] = text[1][0] + " " + (level + 1);
      }
      table(out, strings);
      // Each level's table: its triggers' hints, then (on the first level) the tutorial steps.
      for (int level = 0; level < 13; ++level) {
         // Every level gets the same three hints. Game.fire shows texts[i] for trigger i, so their
         // order follows the three triggers that level() writes, and their count decides where the
         // tutorial steps begin.
         String[] hints = (String[]) text[2];
         if (level == 0) {
            // The six steps follow the hints because Game.stepText reads texts[triggers.length +
            // phase] and returns null past the end, which ends the tutorial after step 5.
            // Game.closeDialog does not advance past step 1 ("5 builds a piece.") or step 4 ("Now
            // fill the rest.") on its own.
            String[] steps = (String[]) text[3];
            String[] all = new String[hints.length + steps.length];
            System.arraycopy(hints, 0, all, 0, hints.length);
            System.arraycopy(steps, 0, all, hints.length, steps.length);
            table(out, all);
         } else {
            table(out, hints);
         }
      }
      write("l" + language, bytes);
   }

   /**
    * Four parts: the index-text pairs of the main table, the level-name prefix, the level hints
    * and the first level's tutorial steps. Entry 24 is the text Game.checkGoal shows on a win, and
    * closeDialog compares the dialog title against it to leave the level.
    */
   static final Object[][] ENGLISH = {
      {0, "English", 1, "New game", 2, "Continue", 3, "Options", 4, "Info", 5, "Credits", 6, "Exit",
       7, "Turn the sound on?", 14, "Are you sure?", 15, "Quit to the main menu?", 16, "Volume",
       17, "Vibration", 18, "Language", 19, "Restart", 20, "On", 21, "Off", 22, "High scores",
       23, "BUY", 24, "Level done!", 28, "Quit", 29, "The game was interrupted. Press 5 to go on.",
       74, "Value", 93, "OK", 108, "Start a new game? All progress will be lost.",
       110, "Exit the game?", 111, "You have finished all thirteen levels. Well done, builder!",
       129, "Help", 158, "Load",
       132, "Moving", 133, "Keys 2, 4, 6 and 8 move the cursor over the map one cell at a time; hold a key and the cursor keeps going. On a touch screen, drag the map to move the cursor, or tap a cell to bring the cursor straight there. The map scrolls along with the cursor, so the cell you work on always stays in view. The bar at the top shows the level and your score, and the bar at the bottom shows the pieces that the level still asks for. The left soft key opens the game menu: go on, load the last build, start the level again, change the options, read the info or quit. When a message shows, press 5, the left soft key or tap its OK button to close it. Some messages explain the level, others warn you when a piece does not fit; read them, they save stars.",
       134, "Building", 135, "Press 5 or tap the cursor to build the chosen piece on the plot under the cursor.",
       136, "Pieces", 137, "Keys 1 and 3 change the piece. The bar at the bottom shows the pieces still missing and their value.",
       138, "Plots", 139, "Each plot takes exactly one piece: the one whose shape covers it.",
       140, "Stars", 141, "A plot built at the first try gets three stars. Every wrong try costs stars.",
       142, "Score", 143, "Each built plot scores its piece's value times its stars.",
       144, "Hints", 145, "Some levels hold a piece back until you have built another one.",
       146, "Checkpoints", 147, "After every build the game is saved. Load brings you back to the last build.",
       148, "Rating", 149, "A level's rating is the average of its stars.",
       150, "Goal", 151, "A level is done when every piece of its goal stands on the map.",
       152, "Levels", 153, "Each finished level opens the next one in the level list.",
       154, "High scores", 155, "Once the last level is done, your total enters the high scores.",
       156, "Secrets", 157, "Every level finished with three stars opens one more help page.",
       193, "More games wait in the shop.", 194, "BUY", 195, "Buy the full game to play all thirteen levels.",
       196, "Buy the full game now?", 197, "This is the end of the demo. Buy the full game to go on building."},
      {"Level"},
      new String[]{"Fill every plot!", "It does not fit!", "A new piece is free!"},
      new String[]{"Welcome, builder!", "5 builds a piece.", "Well built!", "1 and 3: a piece.", "Now fill the rest.", "You did it!"}};

   /**
    * Uses the same indexes and shape as ENGLISH, so both files line up entry for entry. The hint
    * count must match the trigger count here too.
    */
   static final Object[][] CZECH = {
      {0, "Čeština", 1, "Nová hra", 2, "Pokračovat", 3, "Nastavení", 4, "Informace", 5, "Autoři", 6, "Konec",
       7, "Zapnout zvuk?", 14, "Opravdu?", 15, "Odejít do hlavní nabídky?", 16, "Hlasitost",
       17, "Vibrace", 18, "Jazyk", 19, "Znovu", 20, "Zap.", 21, "Vyp.", 22, "Nejlepší skóre",
       23, "KOUPIT", 24, "Úroveň hotova!", 28, "Odejít", 29, "Hra byla přerušena. Stiskni 5 a hraj dál.",
       74, "Hodnota", 93, "OK", 108, "Začít novou hru? Veškerý postup bude ztracen.",
       110, "Ukončit hru?", 111, "Dokončil jsi všech třináct úrovní. Výborně, staviteli!",
       129, "Nápověda", 158, "Načíst",
       132, "Pohyb", 133, "Klávesy 2, 4, 6 a 8 posouvají kurzor po mapě o jedno pole; podržíš-li klávesu, kurzor jede dál. Na dotykové obrazovce táhni mapu a kurzor se posune, nebo klepni na pole a kurzor skočí rovnou tam. Mapa se posouvá s kurzorem, takže pole, na kterém pracuješ, je vždy vidět. Lišta nahoře ukazuje úroveň a skóre, lišta dole díly, které úroveň ještě chce. Levá funkční klávesa otevře herní nabídku: pokračovat, načíst poslední stavbu, začít úroveň znovu, změnit nastavení, číst informace nebo odejít. Když se ukáže zpráva, zavři ji klávesou 5, levou funkční klávesou nebo klepnutím na OK. Některé zprávy vysvětlují úroveň, jiné varují, když díl nesedí; čti je, šetří hvězdy.",
       134, "Stavba", 135, "Klávesa 5 nebo klepnutí na kurzor postaví zvolený díl na parcelu pod kurzorem.",
       136, "Díly", 137, "Klávesy 1 a 3 mění díl. Lišta dole ukazuje chybějící díly a jejich hodnotu.",
       138, "Parcely", 139, "Na každou parcelu patří právě jeden díl: ten, jehož tvar ji pokryje.",
       140, "Hvězdy", 141, "Parcela postavená na první pokus dostane tři hvězdy. Každý chybný pokus hvězdy ubírá.",
       142, "Skóre", 143, "Každá postavená parcela dává hodnotu dílu krát své hvězdy.",
       144, "Rady", 145, "Některé úrovně drží díl zpátky, dokud nepostavíš jiný.",
       146, "Uložení", 147, "Po každé stavbě se hra uloží. Načíst tě vrátí k poslední stavbě.",
       148, "Hodnocení", 149, "Hodnocení úrovně je průměr jejích hvězd.",
       150, "Cíl", 151, "Úroveň je hotova, když na mapě stojí všechny díly jejího cíle.",
       152, "Úrovně", 153, "Každá dokončená úroveň otevře další v seznamu úrovní.",
       154, "Nejlepší skóre", 155, "Po poslední úrovni se tvůj součet zapíše mezi nejlepší skóre.",
       156, "Tajemství", 157, "Každá úroveň dokončená se třemi hvězdami otevře další stránku nápovědy.",
       193, "Další hry čekají v obchodě.", 194, "KOUPIT", 195, "Kup plnou hru a hraj všech třináct úrovní.",
       196, "Koupit plnou hru?", 197, "Tady demo končí. Kup plnou hru a stav dál."},
      {"Úroveň"},
      new String[]{"Zaplň parcely!", "Tento díl nesedí!", "Nový díl je volný!"},
      new String[]{"Vítej, staviteli!", "5 staví díl.", "Dobrá stavba!", "1 a 3: díl.", "Teď zbytek.", "Hotovo!"}};

   // ---- images --------------------------------------------------------------------------------

   static void images() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Three splash images: the maker's sign, the presenter (also the exit screen's backdrop) and
      // the title, drawn over the top of the screen.
      BufferedImage maker = image(160, 60, 0xFF264B71);
      label(maker, "PLACEHOLDER", 16, 0xFFFFFF);
      record(out, maker, 0);
      BufferedImage presents = image(180, 80, 0xFF7896B5);
      label(presents, "presents", 18, 0xFFFFFF);
      record(out, presents, 0);
      BufferedImage titleArt = image(240, 200, 0xFF5C90C3);
      label(titleArt, "PLOTS", 40, 0xFFFFFF);
      record(out, titleArt, 0);
      // UI images 1-25 follow the three splash images. Indexes 19 and 21 get flag 1, and every
      // other index gets 0.
      for (int i = 1; i <= 25; ++i) {
         record(out, uiImage(i), i == 19 || i == 21 ? 1 : 0);
      }
      write("i", bytes);
   }

   /**
    * Indexes without a case fall to the default 8x8 filler, so every one of the 25 slots holds an
    * image.
    */
   static BufferedImage uiImage(int index) {
      BufferedImage image;
      Graphics2D g;
      switch (index) {
      case 1:
         image = image(240, 56, 0xFFDDE6F0);
         label(image, "PLOTS", 30, 0x004276);
         return image;
      case 2:
      case 3:
      case 4:
         // The soft keys: yes (a tick), no (a cross), back (an arrow).
         image = image(24, 16, 0);
         g = paint(image);
         g.setColor(new Color(0x004276));
         g.setStroke(new BasicStroke(3));
         if (index == 2) {
            g.drawPolyline(new int[]{4, 10, 20}, new int[]{8, 13, 3}, 3);
         } else if (index == 3) {
            g.drawLine(5, 2, 19, 14);
            g.drawLine(19, 2, 5, 14);
         } else {
            g.drawPolyline(new int[]{9, 3, 9}, new int[]{2, 8, 14}, 3);
            g.drawLine(3, 8, 21, 8);
         }
         return image;
      case 9:
         // 12 glyphs of 8 pixels: the digits, '.' and '-'.
         image = image(96, 12, 0);
         g = paint(image);
         g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
         g.setColor(Color.WHITE);
         // Glyph i is drawn at x = i * 8 + 1 with baseline 10, inside its own 8-pixel cell of the
         // 12-pixel strip. '.' is glyph 10 and '-' is glyph 11.
         for (int i = 0; i < 12; ++i) {
            g.drawString("0123456789.-".substring(i, i + 1), i * 8 + 1, 10);
         }
         return image;
      case 12:
         return image(20, 20, 0xFF264B71);
      case 13:
         return image(240, 24, 0xFF98B4D0);
      case 14:
         image = image(120, 20, 0xFFFFFFFF);
         g = paint(image);
         g.setColor(new Color(0x004276));
         // drawRect covers width + 1 pixels, so 119 by 19 puts the frame on the outer edge of the
         // 120x20 image.
         g.drawRect(0, 0, 119, 19);
         return image;
      case 16:
         image = image(80, 20, 0xFF98B4D0);
         g = paint(image);
         g.setColor(new Color(0x004276));
         g.drawRect(0, 0, 79, 19);
         return image;
      case 18:
         // The rating strip: frames of one, two and three stars.
         image = image(60, 16, 0);
         g = paint(image);
         g.setColor(new Color(0xFFD040));
         // Frame f spans x 20f to 20f + 19 and holds f + 1 stars spaced 6 pixels apart. Frame 2's
         // stars start at 41, 47 and 53.
         for (int frame = 0; frame < 3; ++frame) {
            for (int star = 0; star <= frame; ++star) {
               g.fillOval(frame * 20 + star * 6 + 1, 5, 6, 6);
            }
         }
         return image;
      default:
         return image(8, 8, 0xFF7896B5);
      }
   }

   // ---- sounds --------------------------------------------------------------------------------

   static void sounds() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // MIDI note numbers, where 60 is middle C. Each entry plays as one quarter note.
      int[][] tunes = {{60, 64, 67, 72, 67, 64}, {62, 65, 69, 65, 62, 57}, {67, 64, 60, 64, 67, 72, 71, 67}};
      // A count byte, then for each tune a 0 flag, a 16-bit length and the MIDI bytes: the same
      // framing as the image records.
      out.writeByte(tunes.length);
      for (int[] tune : tunes) {
         byte[] midi = midi(tune);
         out.writeByte(0);
         out.writeShort(midi.length);
         out.write(midi);
      }
      write("s", bytes);
   }

   /** A format-0 MIDI file playing the notes as quarter notes on a piano. */
   static byte[] midi(int[] notes) throws IOException {
      ByteArrayOutputStream track = new ByteArrayOutputStream();
      // Delta 0, then a program change on the first channel to program 0, the General MIDI grand
      // piano.
      track.write(new byte[]{0, (byte) 0xC0, 0});
      for (int note : notes) {
         // Note-on at velocity 90 with no delay, then note-off after 0x60 = 96 ticks. Deltas are
         // variable-length numbers, so one byte is enough only below 128. Note numbers must stay
         // within 0-127.
         track.write(new byte[]{0, (byte) 0x90, (byte) note, 90});
         track.write(new byte[]{0x60, (byte) 0x80, (byte) note, 0});
      }
      // The end-of-track meta event, which closes the track chunk.
      track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBytes("MThd");
      // Header chunk: length 6, format 0, one track and 96 ticks per quarter note, so each 96-tick
      // note lasts one quarter.
      out.writeInt(6);
      out.writeShort(0);
      out.writeShort(1);
      out.writeShort(96);
      out.writeBytes("MTrk");
      // The track length is known only after its events are written, which is why they are built
      // in their own buffer first.
      out.writeInt(track.size());
      track.writeTo(out);
      return bytes.toByteArray();
   }

   // ---- sprites -------------------------------------------------------------------------------

   // The footprints of the 13 piece types, as Game.tileShapes holds them.
   static final String[] SHAPES = {"1", "11", "111", "1/11", "1111", "11/11", "111/01", "011/11",
      "11/011", "1/1/11", "01/01/11", "11/11/1", "01/111/01"};
   /**
    * One RGB colour per piece type, indexed like SHAPES. The alpha is added where the sprite image
    * is drawn.
    */
   static final int[] COLOURS = {0xE05050, 0x50A0E0, 0xE0A030, 0x60C060, 0xA060E0, 0xE0E050,
      0x50D0C0, 0xE070B0, 0x9090E0, 0xC08040, 0x70B0A0, 0xD05080, 0x80C0E0};

   static int[][] cells(int type) {
      String[] rows = SHAPES[type].split("/");
      java.util.List<int[]> list = new java.util.ArrayList<>();
      // Cells come out in row-major order, so the first is the leftmost filled cell of the top
      // row. "01/111/01" gives (1,0), (0,1), (1,1), (2,1), (1,2). level() uses this first cell as
      // the plot's marker.
      for (int y = 0; y < rows.length; ++y) {
         for (int x = 0; x < rows[y].length(); ++x) {
            if (rows[y].charAt(x) == '1') {
               list.add(new int[]{x, y});
            }
         }
      }
      return list.toArray(new int[0][]);
   }

   /**
    * 35 sprites: 0-12 the pieces (a two-frame build animation that ends itself), 15 the arrows
    * (animations 0 right, 1 left, 2 up, 3 down), 34 the lock mark; the rest are empty. Image i of
    * /si is group i, one image each.
    */
   static void sprites() throws IOException {
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      DataOutputStream h = new DataOutputStream(head);
      // A count of 35 followed by a 1 per sprite, then a count of 15 followed by a 1 per group. 15
      // is also the number of images written to /si.
      h.writeByte(35);
      for (int s = 0; s < 35; ++s) {
         h.writeByte(1);
      }
      h.writeByte(15);
      for (int i = 0; i < 15; ++i) {
         h.writeByte(1);
      }
      // The number of rectangles listed below: 13 pieces x 2 + 4 arrows + 1 lock = 31. It must
      // change whenever they do.
      h.writeShort(31);
      for (int type = 0; type < 13; ++type) {
         h.writeByte(2);
         // Each piece image is 80x40, with frame 0 its left half and frame 1 its right half, so
         // sprite s uses rectangles 2s and 2s + 1.
         h.writeInt(rect(0, 0, 40, 40));
         h.writeInt(rect(40, 0, 40, 40));
      }
      h.writeByte(4);
      for (int i = 0; i < 4; ++i) {
         // Arrow rectangles 26-29, one per 9-pixel step along the 36x9 strip.
         h.writeInt(rect(i * 9, 0, 9, 9));
      }
      h.writeByte(1);
      // Rectangle 30 covers the whole 20x24 lock image.
      h.writeInt(rect(0, 0, 20, 24));

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // /sd holds the head's byte size, then the head, then each sprite record behind its own
      // 16-bit size.
      out.writeShort(head.size());
      head.writeTo(out);
      for (int s = 0; s < 35; ++s) {
         ByteArrayOutputStream record = new ByteArrayOutputStream();
         DataOutputStream r = new DataOutputStream(record);
         r.writeByte(0);
         if (s < 13) {
            // A one-entry group list, so sprite s draws from image s of /si.
            bytes(r, s);
            int[][] cells = cells(s);
            r.writeByte(2);
            for (int frame = 0; frame < 2; ++frame) {
               // Each filled footprint cell becomes a part using rectangle 2s + frame, placed at
               // its cell times 40 pixels. Offsets reach at most 80, which fits in a byte.
               r.writeByte(cells.length);
               for (int[] cell : cells) {
                  r.writeShort(s * 2 + frame);
                  r.writeByte(cell[0] * 40);
                  r.writeByte(cell[1] * 40);
               }
               // A 0 closes each frame's part list.
               r.writeByte(0);
            }
            // One animation: four steps of two ticks, then it ends and tells Game.
            r.writeByte(1);
            r.write(new byte[]{4, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1});
         } else if (s == 15) {
            bytes(r, 13);
            r.writeByte(4);
            for (int i = 0; i < 4; ++i) {
               // One part per frame: rectangle 26 + i as a big-endian short (0, 26 + i), then
               // offset -4, -4 to centre the 9x9 arrow, then the closing 0.
               r.write(new byte[]{1, 0, (byte) (26 + i), -4, -4, 0});
            }
            r.writeByte(4);
            for (int i = 0; i < 4; ++i) {
               // Four animations that differ only in the byte i.
               r.write(new byte[]{1, 0, 0, (byte) i, 0});
            }
         } else if (s == 34) {
            bytes(r, 14);
            // One frame with one part: rectangle 30 as the short (0, 30), offset -10, -12 to
            // centre the 20x24 lock, then the closing 0.
            r.write(new byte[]{1, 1, 0, 30, -10, -12, 0});
            r.write(new byte[]{1, 1, 0, 0, 0, 0});
         } else {
            // Unused sprites get an empty group list and nothing more.
            bytes(r);
         }
         out.writeShort(record.size());
         record.writeTo(out);
      }
      write("sd", bytes);

      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);
      for (int type = 0; type < 13; ++type) {
         // OR-ing in 0xFF000000 makes the colour opaque. The white square at 46, 6 lies in the
         // right half, so the two animation frames differ.
         BufferedImage piece = image(80, 40, 0xFF000000 | COLOURS[type]);
         Graphics2D g = paint(piece);
         g.setColor(Color.WHITE);
         g.fillRect(46, 6, 28, 28);
         record(out, piece, 0);
      }
      BufferedImage arrows = image(36, 9, 0);
      Graphics2D g = paint(arrows);
      g.setColor(new Color(0x004276));
      // Arrows point right, left, up and down in the 9-pixel frames at x 0, 9, 18 and 27, matching
      // the animation order in the Javadoc.
      g.fillPolygon(new int[]{1, 8, 1}, new int[]{0, 4, 8}, 3);
      g.fillPolygon(new int[]{17, 10, 17}, new int[]{0, 4, 8}, 3);
      g.fillPolygon(new int[]{18, 22, 26}, new int[]{8, 1, 8}, 3);
      g.fillPolygon(new int[]{27, 31, 35}, new int[]{1, 8, 1}, 3);
      record(out, arrows, 0);
      BufferedImage lock = image(20, 24, 0);
      g = paint(lock);
      g.setColor(new Color(0xFFD040));
      g.setStroke(new BasicStroke(3));
      g.drawArc(4, 1, 12, 14, 0, 180);
      g.fillRect(1, 10, 18, 13);
      record(out, lock, 0);
      write("si", bytes);
   }

   static int rect(int x, int y, int w, int h) {
      // Each field must be 0-255, because anything larger spills into the field above it. rect(40,
      // 0, 40, 40) gives 0x28002828.
      return x << 24 | y << 16 | w << 8 | h;
   }

   // ---- levels --------------------------------------------------------------------------------

   // The piece types of each level's plots, one plot each.
   static final int[][] LEVELS = {{0, 1, 5}, {1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10, 11, 12},
      {2, 6, 9, 11}, {3, 7, 10, 12}, {0, 4, 8, 12, 6}, {1, 5, 9, 3, 7}, {2, 6, 10, 4, 8},
      {3, 7, 11, 5, 9, 0}, {4, 8, 12, 6, 10, 1}, {5, 9, 0, 7, 11, 2}, {6, 10, 1, 8, 12, 3}};
   /**
    * The value of each piece type, indexed like SHAPES. Game.event adds tileWeights[type] times
    * stars for each built plot, so a type-5 plot with 3 stars scores 40 x 3 = 120.
    */
   static final int[] WEIGHTS = {10, 20, 30, 30, 40, 40, 40, 40, 40, 40, 40, 50, 50};

   /**
    * Tiles: 0 grass, 1 a free plot, 2-4 a plot built with 1-3 stars; each tile's value is its
    * index, and the lookup row maps 0-3 to tiles 1-4.
    */
   static void levels() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // /bd begins with a 1, then each level's block behind its 16-bit length.
      out.writeByte(1);
      for (int level = 0; level < 13; ++level) {
         byte[] block = level(level, LEVELS[level]);
         out.writeShort(block.length);
         out.write(block);
      }
      write("bd", bytes);

      // A strip of five 40-pixel tiles: grass as the background at 0, the brown free plot at 40,
      // and grey built plots with 1-3 stars at 80, 120 and 160.
      BufferedImage tiles = image(200, 40, 0xFF5C9C4A);
      Graphics2D g = paint(tiles);
      g.setColor(new Color(0x8A6A40));
      g.fillRect(41, 1, 38, 38);
      for (int stars = 1; stars <= 3; ++stars) {
         int x = 40 + stars * 40;
         g.setColor(new Color(0x9AA0A8));
         g.fillRect(x + 1, 1, 38, 38);
         g.setColor(new Color(0xFFD040));
         for (int star = 0; star < stars; ++star) {
            // Stars sit 10 pixels apart starting at x + 6, so the three-star tile at 160 gets them
            // at 166, 176 and 186.
            g.fillOval(x + 6 + star * 10, 16, 8, 8);
         }
      }
      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);
      record(out, tiles, 0);
      write("bi", bytes);
   }

   /** Plots sit in 5x5 slots, two a row, with grass between them so none touch. */
   static byte[] level(int level, int[] types) throws IOException {
      // Eleven columns hold one grass column and two 5-wide slots. Rows are one grass row plus
      // five per pair of plots, rounded up: 3 plots give 1 + 2 x 5 = 11 rows, and 6 plots give 16.
      int cols = 11;
      int rows = 1 + (types.length + 1) / 2 * 5;
      byte[] map = new byte[cols * rows];
      int[][] markers = new int[types.length][];
      for (int p = 0; p < types.length; ++p) {
         // Plot p's slot starts at (1 + 5 * (p % 2), 1 + 5 * (p / 2)), so plot 3 starts at (6, 6).
         // Shapes are at most 3x3, so at least two grass cells separate neighbouring plots.
         int ox = 1 + p % 2 * 5;
         int oy = 1 + p / 2 * 5;
         for (int[] cell : cells(types[p])) {
            // 1 marks a free plot, and untouched bytes stay 0, which is grass.
            map[(oy + cell[1]) * cols + ox + cell[0]] = 1;
            // Only the first cell in scan order becomes the marker. Game.restart places the cursor
            // on marker 0's pixel position divided by 40.
            if (markers[p] == null) {
               markers[p] = new int[]{(ox + cell[0]) * 40, (oy + cell[1]) * 40};
            }
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(0x10);
      out.writeByte(1);
      out.writeByte(0);
      out.writeByte(0);
      out.writeShort(5);
      for (int i = 0; i < 5; ++i) {
         out.writeInt(i);
      }
      out.write(new byte[]{0, 1, 2, 3, 4});
      out.writeShort(cols);
      // The height is one row more than the map because the lookup row, cols bytes wide, is
      // written right after the map.
      out.writeShort(rows + 1);
      out.write(map);
      byte[] lookup = new byte[cols];
      // Lookup entries 0-3 give tiles 1-4, and the rest of the row stays 0. Game.setValue passes
      // star counts clamped to 1-3 to setTile.
      System.arraycopy(new byte[]{1, 2, 3, 4}, 0, lookup, 0, 4);
      out.write(lookup);
      out.writeByte(0);
      // Markers are in pixels: the low bytes of x and y, then their bits 8-10 packed with x in
      // bits 0-2 and y in bits 3-5, so coordinates reach 2047. Plot 4's first cell lies in row 11,
      // so y = 440, giving low byte 184 and a packed byte of 1 << 3 = 8.
      out.writeByte(markers.length);
      for (int[] marker : markers) {
         out.writeByte(marker[0] & 0xFF);
         out.writeByte(marker[1] & 0xFF);
         out.writeByte(marker[0] >> 8 & 7 | (marker[1] >> 8 & 7) << 3);
         out.writeByte(0);
      }
      // Extras: the tutorial flag, piece weights, the goal, star table, event offsets, triggers.
      out.writeByte(level == 0 ? 1 : 0);
      for (int weight : WEIGHTS) {
         out.writeShort(weight);
      }
      // 1 on even-indexed levels and 2 on odd ones.
      out.writeByte(1 + level % 2);
      out.write(new byte[]{-1, -1, -1});
      // Goal pairs: each plot's type followed by 1. Game.restart builds the piece choice from the
      // even entries, so keys 1 and 3 cycle through the level's types in plot order. A type of 13
      // or more there would open all 13 types.
      int[] pairs = new int[types.length * 2];
      for (int p = 0; p < types.length; ++p) {
         pairs[p * 2] = types[p];
         pairs[p * 2 + 1] = 1;
      }
      bytes(out, pairs);
      // An empty list for goal.extra.
      bytes(out);
      // goal.conditions holds 5 and the plot count.
      bytes(out, 5, types.length);
      // The star table is read into the snapshot's stateC. Game.place looks up row indexOf(plot),
      // which is the wrong tries capped at 4, so 0 tries give 3 stars, 1 or 2 give 2, and 3 or
      // more give 1.
      out.write(new byte[]{3, 2, 2, 1, 1});
      // The three event offsets, read into Game.offsets.
      out.write(new byte[]{0, 0, 0});
      // Triggers: a hint when the level starts (event 0) and at the first wrong try (event 4);
      // the last plot's piece is held back until the first build (event 3).
      int[][] conditions = {{3, 0}, {3, 4}, {3, 3, 4, types[types.length - 1]}};
      // This count must equal the hint count in texts(), because hint i is trigger i's message and
      // the tutorial steps start right after the hints.
      out.writeByte(conditions.length);
      for (int[] condition : conditions) {
         // Each trigger is its condition bytes behind a 16-bit count, then seven zero shorts and
         // four zero bytes, all parsed by GameCanvas.readLevelData.
         out.writeShort(condition.length);
         for (int value : condition) {
            out.writeByte(value);
         }
         for (int i = 0; i < 7; ++i) {
            out.writeShort(0);
         }
         out.write(new byte[]{0, 0, 0, 0});
      }
      return bytes.toByteArray();
   }
}
