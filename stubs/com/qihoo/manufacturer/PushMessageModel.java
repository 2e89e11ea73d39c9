// Stand-in for the push service's message model: the fields that the push receiver reads.
package com.qihoo.manufacturer;

import java.io.Serializable;

public class PushMessageModel implements Serializable {
    public String messageId;
    public String content;
    public String messageSource;
    public String title;
    public String description;
    public String jumpData;
    public String token;
    public String alias;
    public boolean aliasSuccess;
}
