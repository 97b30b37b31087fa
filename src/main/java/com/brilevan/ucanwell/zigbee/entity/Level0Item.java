/*
 * Top-level row of a two-level expandable list: it holds a title, reports item type and level 0,
 * and expands into Level1Item children.
 */
package com.brilevan.ucanwell.zigbee.entity;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class Level0Item extends AbstractExpandableItem<Level1Item> implements MultiItemEntity {


    public String title;
    public Level0Item(String title,String subTitle){
        this.title=title;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
       return 0;
    }

}
