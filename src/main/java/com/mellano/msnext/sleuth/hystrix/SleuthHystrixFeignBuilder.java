/*
 * Builds a Hystrix-enabled Feign builder whose retryer never retries and whose client wraps the
 * context's Client bean in a class loaded by name. Each call to builder runs client once, so every
 * builder gets a new wrapper instance.
 */
package com.mellano.msnext.sleuth.hystrix;

import feign.Client;
import feign.Feign;
import feign.Retryer;
import feign.hystrix.HystrixFeign;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.springframework.beans.factory.BeanFactory;

final class SleuthHystrixFeignBuilder {

    private SleuthHystrixFeignBuilder() {
        // static methods only
    }

    static Feign.Builder builder(BeanFactory beanFactory) {
        return HystrixFeign.builder()
                .retryer(Retryer.NEVER_RETRY)
                .client(client(beanFactory));
    }

    private static Client client(BeanFactory beanFactory) {
        try {
            // reflectively construct Spring Cloud Sleuth's LazyClient around the Client bean
            final Client client = beanFactory.getBean(Client.class);
            // The class must be on the runtime classpath; if it is absent, ClassNotFoundException
            // ends in the IllegalStateException below.
            final Class<?> lazyClientClass = Class.forName("org.springframework.cloud.sleuth.instrument.web.client.feign.LazyClient");
            Constructor<?> ctor = lazyClientClass.getDeclaredConstructor(BeanFactory.class, Client.class);
            // getDeclaredConstructor also finds non-public constructors, and setAccessible lets
            // newInstance invoke one that is not public.
            ctor.setAccessible(true);
            return (Client) ctor.newInstance(beanFactory, client);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Every reflective failure, including an exception thrown inside the constructor,
            // surfaces unchecked with the original as its cause.
            throw new IllegalStateException(e);
        }
    }
}
