/*
 * Describes one search filter by its key name, display label and filter path, plus a list of
 * options that starts empty.
 */
package de.seltatec.android.model.productsearch;

import java.util.ArrayList;

public class ProductSearchParameter
{
    public void setName(String name)
    {
        this.name = name;
    }
    public void setLabel(String label) {this.label = label;}
    public void setFilterPath(String path) {this.filterPath = path;}

    private String name;
    private String label;
    private String filterPath;

    /**
     * Package-private, so other classes in this package can fill it directly.
     */
    ArrayList<ProductSearchOption> options = new ArrayList<>();
}
