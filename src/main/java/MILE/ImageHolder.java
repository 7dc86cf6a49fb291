/*
 * Keeps an image together with a width and height.
 */
package MILE;

import javax.microedition.lcdui.Image;

 final class ImageHolder
{
  Image image;
  int width;
  int height;
}
