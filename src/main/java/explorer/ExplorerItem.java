package explorer;

/**
 * One entry of the explorer's learn grids and header: a card with an image from the asset folder,
 * a title, a text and what it links to.
 */
public class ExplorerItem {
    public String title;
    public String text;
    public String imageName;
    public String link;
    public String movieUrl;
    public int iconResource;
    public String color;
}
