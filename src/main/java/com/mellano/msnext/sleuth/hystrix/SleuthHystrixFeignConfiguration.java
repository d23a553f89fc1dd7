/*
 * Exposes a Feign.Builder bean produced by SleuthHystrixFeignBuilder from the bean factory.
 */
package com.mellano.msnext.sleuth.hystrix;

import feign.Feign;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class SleuthHystrixFeignConfiguration {

    /**
     * Prototype scope gives every lookup or injection a new, unshared builder.
     */
    @Bean
    @Scope("prototype")
    public Feign.Builder sleuthHystrixFeignBuilder(BeanFactory beanFactory) {
        return SleuthHystrixFeignBuilder.builder(beanFactory);
    }
}
