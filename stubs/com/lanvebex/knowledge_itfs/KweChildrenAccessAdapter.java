// Stand-in for the platform's base of instances that give access to children: the stand-in has no children to give.
package com.lanvebex.knowledge_itfs;

public abstract class KweChildrenAccessAdapter {
}
