// Stand-in for com.ekito.simpleKML.model.StyleMap: its normal and highlight pairs.
package com.ekito.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

public class StyleMap extends StyleSelector {

    private final List<Pair> pairList = new ArrayList<Pair>();

    StyleMap(Element styleMap) {
        super(styleMap);
        for (Element child : styleMap.children) {
            if (child.name.equals("Pair")) {
                pairList.add(new Pair(child));
            }
        }
    }

    public List<Pair> getPairList() {
        return pairList;
    }
}
