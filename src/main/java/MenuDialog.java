/*
 * Menu overlay drawn by GameCanvas over the current frame. GameCanvas keeps the selection and the
 * list of item indexes; this class keeps the labels, the title and whether it is shown, and draws
 * a box with the title and the visible part of the list.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Boxed list of menu entries with a title, scrolled so that the selected entry stays on screen.
 */
public class MenuDialog {
   /**
    * Labels indexed by the numbers in the caller's slot options.
    */
   private String[] menuItems;
   private String title="";
   private boolean showing;

   public MenuDialog(String[] menuItems) {
      this.menuItems=menuItems;
   }

   /**
    * Sets the title drawn at the top of the box and shows the dialog.
    */
   public void show(String title) {
      this.title=title;
      showing=true;
   }

   public boolean isShowing() {
      return showing;
   }

   public void setActive(boolean active) {
      showing=active;
   }

   /**
    * Draws the title and the labels menuItems[slotOptions[i]] for i below optionCount, with the
    * entry at selection highlighted. The list starts at the first entry and scrolls down only as
    * far as needed to keep the selection inside the box.
    */
   public void draw(Graphics g, byte selection, byte optionCount, byte[] slotOptions) {
      int width=g.getClipWidth();
      int height=g.getClipHeight();
      Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      int lineHeight=font.getHeight();
      int rows=(height-4-lineHeight)/lineHeight;
      if (rows<1) rows=1;
      if (rows>optionCount) rows=optionCount;
      int top=selection-rows+1;
      if (top<0) top=0;
      int boxHeight=(rows+1)*lineHeight+4;
      int y=(height-boxHeight)/2;

      g.setFont(font);
      g.setColor(0xFFFFFF);
      g.fillRect(2, y, width-4, boxHeight);
      g.setColor(0x1818A5);
      g.drawRect(2, y, width-5, boxHeight-1);
      g.fillRect(3, y+1, width-6, lineHeight);
      g.setColor(0xFFFFFF);
      g.drawString(title, width/2, y+1, Graphics.TOP | Graphics.HCENTER);
      for (int i=top;i<top+rows;i++) {
         int rowY=y+2+(i-top+1)*lineHeight;
         if (i==selection) {
            g.setColor(136, 160, 224);
            g.fillRect(3, rowY, width-6, lineHeight);
         }
         g.setColor(0);
         g.drawString(menuItems[slotOptions[i]], 6, rowY, Graphics.TOP | Graphics.LEFT);
      }
      // Marks above and below show that more entries are scrolled out of the box.
      g.setColor(0x1818A5);
      if (top>0)
         g.fillRect(width-8, y+lineHeight+3, 3, 2);
      if (top+rows<optionCount)
         g.fillRect(width-8, y+boxHeight-4, 3, 2);
   }
}
