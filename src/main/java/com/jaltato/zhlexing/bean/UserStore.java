/*
 * An empty type with no members, so instances carry no data.
 */
package com.jaltato.zhlexing.bean;

public class UserStore {
}
