package com.garnera.wordsearchgame;

import android.text.Editable;
import android.text.Html;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Vector;

import org.xml.sax.XMLReader;

/**
 * Html tag handler that turns ul/ol items into indented text using spans.
 */
public class ListTagHandler implements Html.TagHandler {

    // counter for the number of the current ordered list item
    private int bulletIndex = 0;
    // keep track of the orders we have
    private Vector<String> listStack = new Vector<String>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // handle <ul>, <ol> or <dd>
        if (tag.equals("ul") || tag.equals("ol") || tag.equals("dd")) {
            if (opening) {
                listStack.add(tag);    // every time we see an opening tag, add it to the stack
            } else {
                // Any list tag opening or closing restarts the ol numbering, including a nested
                // list that closes inside an outer one.
                listStack.remove(tag);    // remove it from the stack if it's a closing one
            }
            bulletIndex = 0;    // reset the bulletIndex
        }
        // handle <li>
        else if (tag.equals("li")) {
            // Work happens on the closing li, when the item's text is already in output. Only ul
            // and ol items are formatted. An li outside every list makes lastElement throw.
            if (!opening) {
                // closing tag of a list item
                appendListItem(output);  // change the looks of it
            }
        }
    }

    private void appendListItem(Editable output) {
        // check what kind of list the item belongs to
        if (listStack.lastElement().equals("ul")) {
            output.append("\n");
            String[] lines = output.toString().split("\n");
            // The new line is appended first, and split drops trailing empty strings, so the last
            // entry is this item's text. Example: "a\nfoo" becomes "a\nfoo\n", with length 6 and
            // last entry "foo", so the item starts at 6-3-1 = 2.
            int lastLetterIndex = output.length() - lines[lines.length - 1].length() - 1;
            // The bullet gap grows by 15 px per nesting level.
            output.setSpan(new BulletSpan(listStack.size() * 15), lastLetterIndex, output.length(), 0);
        } else if (listStack.lastElement().equals("ol")) {
            bulletIndex++;
            output.append("\n");
            String[] lines = output.toString().split("\n");

            int lastLetterIndex = output.length() - lines[lines.length - 1].length() - 1;
            // The number goes in front of the item text, and the margin span covers both the
            // number and the text.
            output.insert(lastLetterIndex, bulletIndex + ". ");
            output.setSpan(new LeadingMarginSpan.Standard(listStack.size() * 15), lastLetterIndex, output.length(), 0);
        }
    }
}
