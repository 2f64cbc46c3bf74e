/*
 * Data record for one control entry that ControlItemActivity lists and toggles.
 */
package me.rocks.grainstorm;

public class ControlItem
{
    ControlItem()
    {
        name = null;
        active = false;
    }
    String name;
    boolean active;
    long pointer;  //OK for 64bit pointers
    int  trackindex;
    int  view;
    int  count;
}
