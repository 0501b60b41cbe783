/*
 * Holds one word's name and whether it has been found; toString renders the pair as text such as
 * "Y;CAT" once found or "N;CAT" before.
 */
package app.board;

public class WordEntry {
    public boolean found = false;
    public String word = "";
    public WordSearchView[] cells = new WordSearchView[5];
    private String text;

    public WordEntry (boolean enabled, String name) {
        found = enabled;
        word = name;
    }

    public void setFound (boolean enabled) {
        found = enabled;
    }

    @Override
    public String toString() {
        int i = 0;
        text = (found ? "Y" : "N") + ";" + word;
        for (i = 0; i < cells.length; i++) {

        }

        return text;
    }
}
