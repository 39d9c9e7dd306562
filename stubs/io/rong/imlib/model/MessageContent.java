// Plain stand-in for the RongCloud IM message content base type in this project.
package io.rong.imlib.model;

public abstract class MessageContent {
}
