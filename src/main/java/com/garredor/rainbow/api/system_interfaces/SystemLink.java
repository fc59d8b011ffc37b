/*
 * Holds one lazily created shared instance carrying the platform's SystemLinkProtocol, which is
 * set once and read by consumers such as UserSettings.
 */
package com.garredor.rainbow.api.system_interfaces;

public class SystemLink
{
    static SystemLink s_instance;

    SystemLinkProtocol _systemLinkObject;

    public static SystemLink GetInstance()
    {
        if( s_instance == null )
        {
            s_instance = new SystemLink();
        }

        return s_instance;
    }


    public void setSystemLink( final SystemLinkProtocol systemLinkProtocol )
    {
        _systemLinkObject = systemLinkProtocol;
    }


    public SystemLinkProtocol getSystemLink()
    {
        // Null until setSystemLink is called.
        return _systemLinkObject;
    }
}
