/*
 * Groups three package-visible strings: a key, a name and a parent.
 */
package dalnetia.hanbiro.activity.model;

public class Node {
	String mKey;
	String name;
	String parent;
}
