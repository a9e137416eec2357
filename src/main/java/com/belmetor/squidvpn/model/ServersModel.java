/*
 * Builds one expandable group node for a tree-style list adapter, holding a title, a country name
 * and the group's child nodes. No setters exist, so these fields are fixed once the constructor
 * runs.
 */
package com.belmetor.squidvpn.model;

import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.List;

public class ServersModel extends BaseExpandNode {
    /**
     * 对应的childItem
     */
    private List<BaseNode> childNode;

    /**
     * outItem的标题
     */
    private String title;

    /**
     * 国家名
     */
    private String countryName;

    /**
     * The child list is stored by reference, so later edits to that list are seen through
     * getChildNode. A null list is kept as null.
     */
    public ServersModel(List<BaseNode> childNode,String title,String countryName) {
        this.childNode = childNode;
        this.title = title;
        this.countryName=countryName;

        //全部设置为关闭状态
        this.setExpanded(false);
    }

    public String getTitle() {
        return title;
    }

    public String getCountryName() {
        return countryName;
    }

    @Override
    public List<BaseNode> getChildNode() {
        return childNode;
    }

    @Override
    public String toString() {
        // countryName is left out of this string.
        return "ServersModel{" +
                "childNode=" + childNode +
                ", title='" + title + '\'' +
                '}';
    }
}
