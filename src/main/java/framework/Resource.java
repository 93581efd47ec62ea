package framework;

/**
 * 图片资源
 * 
 * @see ImageResource
 */
public interface Resource extends Loadable {

}
