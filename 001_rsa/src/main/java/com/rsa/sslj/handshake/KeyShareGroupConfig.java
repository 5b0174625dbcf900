package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a list of key share group names.
 */
public class KeyShareGroupConfig
{
    // local constants
    
    private static final String ALL_KEYWORD = "all";
    private static final String NONE_KEYWORD = "none";

    // members
    
    private final boolean noKeyShare;
    private final boolean allKeyShare;
    private final NamedGroup[] groups;

    // constructors
    
    /**
     * Constructor to parse the list of key share group names.
     */
    public KeyShareGroupConfig(String keyShare)
    {
        // A null property leaves all three flags unset, so only null gives isDefault() true. An
        // empty string means "none" instead.
        if (keyShare == null)
        {
            noKeyShare = false;
            allKeyShare = false;
            groups = new NamedGroup[0];
        }
        else
        {
            noKeyShare = keyShare.isEmpty() || keyShare.equalsIgnoreCase(NONE_KEYWORD);
            // "all" and "none" count only as the whole value, ignoring case. A value like "all,X"
            // goes to parseGroups, where "ALL" is looked up as a group name.
            allKeyShare = keyShare.equalsIgnoreCase(ALL_KEYWORD);
            if (noKeyShare || allKeyShare)
            {
                groups = new NamedGroup[0];
            }
            else
            {
                groups = parseGroups(keyShare);
            }
        }
    }
    
    // accessors

    /**
     * Check if this object is the default key share group configuration.
     */
    public boolean isDefault()
    {
        // Since parseGroups never returns an empty array, this is true only when the property was
        // null.
        return !isNone() && !isAll() && !hasGroups();
    }
    
    /**
     * Check if the no-keyshare indicator was found.
     */
    public boolean isNone()
    {
        return noKeyShare;
    }

    /**
     * Check if the group contains "all" keyword.
     */
    public boolean isAll()
    {
        return allKeyShare;
    }

    /**
     * Check that groups have been configured.
     */
    public boolean hasGroups()
    {
        return groups.length > 0;
    }

    /**
     * Check if a particular named group is configured.
     * 
     * @param group the group to check
     * @return return true if group is configured.
     */
    public boolean containsGroup(NamedGroup group)
    {
        for (NamedGroup configured : groups)
        {
            if (group == configured)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the array of named groups.
     */
    public NamedGroup[] getGroups()
    {
        // The internal array is returned, so changes made by the caller alter this configuration.
        return groups;
    }
    
    private static NamedGroup[] parseGroups(String keyShare)
    {
        // Names are uppercased before lookup. Duplicates are kept in the order given.
        List<String> groupNames = new ArrayList<String>(Arrays.asList(keyShare.toUpperCase().split("\\s*(,\\s*)+")));
        List<NamedGroup> parsed = new ArrayList<NamedGroup>();
        for (String groupName : groupNames)
        {
            NamedGroup group = NamedGroup.byGroupName(groupName.trim());
            // An unknown name is logged and skipped. Construction fails only when no name is
            // recognised at all.
            if (group == NamedGroup.UNKNOWN)
            {
                if (Debug.isVerbose())
                {
                    Debug.println("The configured client key share group " + groupName + " is not recognised.");
                }
            }
            else
            {
                parsed.add(group);
            }
        }
        if (parsed.isEmpty())
        {
            // Thrown from the constructor, so a list with no known group stops configuration
            // outright.
            throw new EngineRuntimeException("The client key share configuration doesn't contain any recognised groups.");
        }
        NamedGroup[] arr = new NamedGroup[parsed.size()];
        parsed.toArray(arr);
        return arr;
    }

}
