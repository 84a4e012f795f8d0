package com.galrator.cloudeftpossdk;

/**
 * Base for menu entries: text and icon as resource ids, with the click action left to subclasses.
 */
abstract class MenuItem
{
    /**
     * Sets the menu item properties
     * @param messageResourceID Text of menu item.
     * @param imageResourceID Image of menu item
     */
    MenuItem(int messageResourceID, int imageResourceID)
    {
        MessageResourceID = messageResourceID;
        // 0 means no icon; MenuAdapter skips it.
        ImageResourceID = imageResourceID;
    }

    void setMessageResourceID(int messageResourceID)
    {
        MessageResourceID = messageResourceID;
    }

    public int getMessageResourceID()
    {
        return MessageResourceID;
    }

    public int getImageResourceID()
    {
        return ImageResourceID;
    }

    abstract void onClick();

    private int MessageResourceID;
    private int ImageResourceID;
}
