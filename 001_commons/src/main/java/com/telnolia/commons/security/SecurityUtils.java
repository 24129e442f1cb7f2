/*
 * Loads a security provider class by name, builds it through its public no-argument constructor
 * and registers it with the JVM's provider list unless a provider with the same name is already
 * there. Every failure is caught and logged as a warning, so the caller gets no exception and runs
 * without that provider.
 */
package com.telnolia.commons.security;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Provider;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for handling security features.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Suffix appended to each failure warning in addProvider.
     */
    private static final String UNAVAILABLE = ". Este provedor de seguran\u00e7a estar\u00e1 indispon\u00edvel.";
    private static final Logger LOG = LoggerFactory.getLogger(SecurityUtils.class);

    /**
     * Adiciona um provedor de segurança à lista caso este não exista.
     *
     * @param className Nome da classe do provedor de segurança.
     */
    @SuppressWarnings("unchecked")
    public static void addProvider(String className) {
        try {
            Class clazz = Class.forName(className);
            // A class that is not a Provider subtype is logged and skipped without being
            // instantiated.
            if (!Provider.class.isAssignableFrom(clazz)) {
                LOG.warn(className + " n\u00e3o \u00e9 um provider. Ignorando.");

            } else {
                Constructor ctor;
                // Only a public constructor with no parameters is found; otherwise
                // NoSuchMethodException is raised and handled below.
                ctor = clazz.getConstructor(new Class<?>[]{});
                Provider provider = (Provider) ctor.newInstance(new Object[]{});

                // The duplicate check uses the provider's own name, not the class name, so another
                // class reporting an already registered name is silently dropped.
                if (Security.getProvider(provider.getName()) == null) {
                    Security.addProvider(provider);
                    LOG.info("Provedor " + className + " adicionado com sucesso");
                }
            }

        } catch (ClassNotFoundException e) {
            LOG.warn("Classe " + className + " n\u00e3o encontrada" + UNAVAILABLE);
        } catch (IllegalArgumentException e) {
            LOG.warn("Os par\u00e2metros passados ao provedor " + className + " s\u00e3o inv\u00e1lidos" + UNAVAILABLE);
        } catch (InstantiationException e) {
            LOG.warn("Falha ao instanciar o provedor " + className + ": " + e.getMessage() + UNAVAILABLE);
        } catch (IllegalAccessException e) {
            LOG.warn("N\u00e3o foi poss\u00edvel instanciar o provedor " + className + ": " + e.getMessage() + UNAVAILABLE);
        } catch (InvocationTargetException e) {
            // The constructor's own exception arrives wrapped, so its message is read from the
            // target exception.
            LOG.warn("Falha ao instanciar o provedor " + className + ": " 
                + e.getTargetException().getMessage() + UNAVAILABLE);
        } catch (SecurityException e) {
            LOG.warn("Viola\u00e7\u00e3o de seguran\u00e7a ao instanciar o provedor " 
                + className + ": " + e.getMessage() + UNAVAILABLE);
        } catch (NoSuchMethodException e) {
            LOG.warn("O construtor padr\u00e3o para o provedor " 
                + className + " n\u00e3o est\u00e1 definido" + UNAVAILABLE);
        } catch (Throwable e) {
            // The catch-all also takes errors thrown during class loading or initialization, so no
            // failure escapes this method.
            LOG.warn("Capturada uma exce\u00e7\u00e3o n\u00e3o tratada na instancia\u00e7\u00e3o do provedor " 
                + className + ": " + e.getMessage() + UNAVAILABLE);
        }
    }
}
