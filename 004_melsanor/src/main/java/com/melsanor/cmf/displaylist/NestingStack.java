/*
 * Tracks three kinds of nesting while records are walked. Blocks form a stack of kind and line
 * number, lines keep a current line with a nesting count, and entities form a short stack with a
 * hidden flag each. The selection flag overrides that hidden flag.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.util.Messages;

class NestingStack {

   private static final int MAX_BLOCKS = 256;
   private static final int MAX_ENTITIES = 3;

   private int[] blockKinds = new int[MAX_BLOCKS];
   private int[] blockLines = new int[MAX_BLOCKS];
   private int blockDepth = 0;

   private int currentLine = -1;
   private int lineDepth = 0; 

   private int[] entityKinds = new int[MAX_ENTITIES];
   private boolean[] entityFlags = new boolean[MAX_ENTITIES];      
   private int entityDepth = 0;

   private boolean inSelection = false;

   /**
    * Blocks may nest 256 deep, and both overflow and underflow throw, unlike the entity stack.
    */
   final void pushBlock(int kind, int lineNumber) {
      int i = getBlockDepth();
      if (i >= MAX_BLOCKS) {
         throw new IndexOutOfBoundsException(
            "Max block stack level reached");
      }
      blockKinds[i] = kind;
      blockLines[i] = lineNumber;
      blockDepth++;
   }

   final void popBlock() {
      if (getBlockDepth() <= 0) {
         throw new IndexOutOfBoundsException(
            "Min block stack level reached");
      }
      blockDepth--;
   }

   final void enterLine(int lineNumber) {
      currentLine = lineNumber;
      lineDepth++;
   }

   /**
    * Always clears currentLine to -1, even when lineDepth stays above zero, and never lets
    * lineDepth go negative.
    */
   final void exitLine() {
      currentLine = -1;
      if (lineDepth > 0) {
         lineDepth--;
      }
   }

   /**
    * Entities nest at most three deep; a push beyond that, or a pop on an empty stack, is only
    * logged and changes nothing.
    */
   final void pushEntity(int type, boolean hidden) {
      int i = getEntityDepth();
      if (i >= MAX_ENTITIES) {
         Messages
            .debugMsg(
               "Max entity stack level reached");
         return;
      }
      entityKinds[i] = type;
      entityFlags[i] = hidden;
      entityDepth++;
   }

   final void popEntity() {
      if (getEntityDepth() <= 0) {
         Messages
            .debugMsg(
               "Min entity stack level reached");
         return;
      }
      entityDepth--;
   }

   final int getCurrentLine() {
      return currentLine;
   }

   /**
    * Reads the slot directly without a depth check; n is expected to be below getBlockDepth().
    */
   final int getBlockLine(int n) {
      return blockLines[n];
   }

   /**
    * With no entity, the kind is Integer.MAX_VALUE and isEntityHidden reports true; a selection
    * makes a present entity visible.
    */
   final int getEntityKind() {
      if (getEntityDepth() <= 0) {
         return Integer.MAX_VALUE;
      }
      return entityKinds[entityDepth - 1];
   }

   final boolean isEntityHidden() {
      if (getEntityDepth() <= 0) {
         return true;
      }
      if (inSelection) {
         return false;
      }
      return entityFlags[entityDepth - 1];
   }

   final void setSelection(boolean flag) {
      inSelection = flag;
   }

   final int getBlockDepth() {
      return blockDepth;
   }

   private int getEntityDepth() {
      return entityDepth;
   }
}
