package kd.swc.hpdi.common.entity;

import java.io.Serializable;

/**
 * The content of one core-HR message taken from a message-receive record; a verify bill is
 * generated per content. The plug-ins only pass it on, so it declares no members.
 */
public class CoreHRMessageContentEntity implements Serializable {

    private static final long serialVersionUID = 1L;
}
