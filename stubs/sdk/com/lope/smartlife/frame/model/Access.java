/*
 * Stand-in for the Lope door-lock SDK's com.lope.smartlife.frame.model.Access (the SDK is served
 * by no registry): the access-tag record of ILopeStateListener.onTagAccessNotify. The stand-in
 * reads no tags, so it carries nothing.
 */
package com.lope.smartlife.frame.model;

public class Access {
}
