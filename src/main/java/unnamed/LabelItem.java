/*
 * Shows an optional icon beside a line of text, using the style's imageNormal when it has no icon
 * of its own. The content width is cached in a FontInfo: descent holds the width, keyed by the
 * font and by the text length stored in height. Painting hands that object through
 * Screen.drawTruncatedText. Measuring resolves the style for the current focus state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LabelItem extends UiComponent {
  
  private Picture icon;
  
  protected String text;
  
  public LabelItem(Style style, Picture icon, String text) {
    super(style);
    this.icon = icon;
    this.text = text;
  }
  
  protected String getTypeName() {
    return "Label";
  }
  
  protected FontInfo sizeCache = null;
  
  private Picture resolveIcon(Style activeStyle) {
    return (icon != null) ? icon : activeStyle.imageNormal;
  }
  
  public final Picture getIcon() {
    return icon;
  }
  
  public final String getText() {
    return text;
  }
  
  public void setText(String value) {
    // The cache key covers only the font and the text length, so a same-length change must clear
    // it here.
    this.text = value;
    this.sizeCache = null;
  }
  
  public final void setIcon(Picture value) {
    this.icon = value;
    this.sizeCache = null;
  }
  
  protected final int getContentWidth() {
    Style activeStyle = super.style.resolveFocus(isFocusOwner());
    int len = (text != null) ? text.length() : 0;
    // the cached width is reused while font and text length are unchanged
    if (sizeCache == null || sizeCache.font != activeStyle.font || sizeCache.height != len) {
      int textW = (text != null) ? activeStyle.font.stringWidth(text) : 0;
      Picture usedIcon = resolveIcon(activeStyle);
      if (usedIcon != null) {
        // The icon adds its width plus the style.speed gap: 40 px of text, a 16 px icon and a gap
        // of 4 give 60.
        textW += (activeStyle.speed + usedIcon.getWidth());
      }
      if (sizeCache == null) {
        sizeCache = new FontInfo();
      }
      sizeCache.descent = textW;
      sizeCache.font = activeStyle.font;
      sizeCache.height = len;
    }
    return sizeCache.descent;
  }
  
  protected final int getContentHeight(int width) {
    Style activeStyle;
    int contentHeight = (activeStyle = super.style.resolveFocus(isFocusOwner())).font.getHeight();
    Picture usedIcon;
    if ((usedIcon = resolveIcon(activeStyle)) != null) {
      contentHeight = Math.max(contentHeight, usedIcon.getHeight());
    }
    return contentHeight;
  }
  
  protected int computeExtent(int x, int y, int width, int height) {
    return getContentHeight(0);
  }
  
  protected void paintContent(Graphics g, Screen screen, Style s, int width, int height) {
    Picture usedIcon;
    if ((usedIcon = resolveIcon(s)) != null) {
      Image im;
      int iconSpace = (im = usedIcon.getImage()).getWidth() + s.speed;
      // The icon goes left when style.reversed equals the direction, which is 0 if flag 0x10000 is
      // set and Logger.textDirection otherwise. Anchors 6 and 10 center it vertically at the left
      // or right edge.
      if (s.reversed == (((flags & 0x10000) != 0) ? 0 : Logger.textDirection)) {
        g.drawImage(im, 0, height / 2, 6);
        g.translate(iconSpace, 0);
      } else {
        g.drawImage(im, width, height / 2, 10);
      }
      width -= iconSpace;
    }
    if (text == null) {
      return;
    } 
    Screen.setColor(g, s.colorNormal);
    g.setFont(s.font);
    sizeCache = Screen.drawTruncatedText(g, text, sizeCache, width, height, s.flags, 0, 0, Screen.hasClipNode(this));
  }
}
