// Stand-in for the host platform: the context of a request; the stand-in carries nothing.
package kd.bos.context;

public class RequestContext {
}
