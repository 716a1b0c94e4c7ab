/*
 * Data holder for one chat entry. The constructor empties the four strings and leaves mszTime null
 * and mszUserCode 0.
 */
package com.BriteTor.Ta;

public class MainChatItem
{
    public String mszUserID;
    public String mszName;
    public String mszChat;
    public String mszOneOnOne;
    public SYSTEMTIME   mszTime;
    public long        mszUserCode;

    public MainChatItem()
    {
        this.mszUserID  = "";
        this.mszName    = "";
        this.mszChat    = "";
        this.mszOneOnOne= "";
    }
}
