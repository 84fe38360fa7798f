/*
 * Part of the stand-in of the game: a panel that keeps its children in order, the last added on
 * top.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.ArrayList;
import java.util.List;

/** 面板（替身）：子组件按加入顺序排列，最后加入的在最上层。 */
public class Panel extends Component implements UIPanelAPI {
    private final List<Component> children = new ArrayList<>();

    public Panel(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    @Override
    public PositionAPI addComponent(UIComponentAPI component) {
        Component c = (Component) component;
        children.add(c);
        c.setParent(this);
        return c.getPosition();
    }

    @Override
    public void removeComponent(UIComponentAPI component) {
        if (children.remove(component)) ((Component) component).setParent(null);
    }

    public List<UIComponentAPI> getChildrenCopy() {
        return new ArrayList<UIComponentAPI>(children);
    }
}
