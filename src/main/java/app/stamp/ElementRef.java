/*
 * Pairs an element with which of its terminals touches a node.
 */
package app.stamp;

final class ElementRef
{
   final int index;
   final Element element;

   ElementRef(final int nodeIndex,final Element elm)
   {
      index = nodeIndex;
      element = elm;
   }
}
