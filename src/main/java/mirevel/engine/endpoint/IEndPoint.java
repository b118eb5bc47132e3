package mirevel.engine.endpoint;

/**
 * An interface with no members, usable only as a type marker.
 */
public interface IEndPoint {
}
