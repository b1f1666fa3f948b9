/*
 * Callback contract that receives a class and one of its reflected methods.
 */
package cool.taomu.framework.service.inter;

import java.lang.reflect.Method;

public interface IService
{
	public void service(Class<?> clazz, Method method);
}
