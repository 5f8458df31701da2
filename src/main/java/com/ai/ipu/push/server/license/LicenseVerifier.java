/*
 * Checks a license file with the TrueLicense library: the constructor reads the public keystore
 * alias, password and path from /ipu/ipu_vertify.conf, then verifyLicense installs the file at
 * licensePath and verifies it against licenseSubject. Every install or verify failure logs and
 * calls System.exit(0), ending the process instead of returning to the caller.
 */
package com.ai.ipu.push.server.license;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * 功能：证书校验主类
 *
 **/
public class LicenseVerifier
{
    private String publicAlias;

    private String keyStorePassword;

    private String publicStorePath;

    private String licenseSubject;

    private String licensePath;

    /**
     * The leading slash makes getResourceAsStream resolve this from the classpath root, not from
     * this class's package.
     */
    private String configPath = "/ipu/ipu_vertify.conf";

    private static final transient ILogger log = IpuLoggerFactory.createLogger(LicenseVerifier.class);

    public LicenseVerifier(String licPath, String onlyKey)
    {
        this.licensePath = licPath;
        this.licenseSubject = onlyKey;
        loadConfig();
    }

    public void loadConfig()
    {
        Properties prop = new Properties();
        InputStream in = getClass().getResourceAsStream(this.configPath);
        try
        {
            prop.load(in);
        }
        catch (IOException e)
        {
            // A read failure is only logged, leaving the three properties below null.
            log.error("获取/ipu/ipu_vertify.conf配置信息异常", e);
        }
        this.publicAlias = prop.getProperty("public.alias");
        this.keyStorePassword = prop.getProperty("key.store.pwd");
        this.publicStorePath = prop.getProperty("public.store.path");
    }

    /**
     * License校验，安装并校验证书，如果证书不正确，失败退出
     */
    public void verifyLicense()
    {
        // The file is installed before verify checks it; install ends the process itself if that
        // step fails.
        this.install();
        try
        {
            LicenseManager licenseManager = new LicenseManager(this.createLicenseParam());
            licenseManager.verify();
            log.debug("验证证书成功!");
        }
        catch (LicenseContentException ex)
        {
            // A content exception is reported as expiry, other exceptions get a generic message,
            // and both exit with status 0.
            log.error("证书已经过期!");
            System.exit(0);
        }
        catch (Exception e)
        {
            log.error("验证证书失败!");
            //如果失败，退出系统
            System.exit(0);
        }
    }

    /**
     * 安装License证书
     */
    private void install()
    {
        try
        {
            LicenseManager licenseManager = new LicenseManager(this.createLicenseParam());
            licenseManager.install(new File(licensePath));
        }
        catch (Exception e)
        {
            // 如果失败，退出系统
            if (e.getMessage().contains("Invalid licensing subject"))
            {
                // The library's message is logged in detail only when it names an invalid
                // licensing subject, i.e. the file does not match licenseSubject.
                log.error("非法的证书~，请联系ipu:" + e.getMessage());
            }
            else
            {
                log.error("非法的证书~，请联系ipu");
            }
            System.exit(0);
        }
    }

    /**
     * 证书参数
     */
    private LicenseParam createLicenseParam()
    {
        Class clazz = LicenseVerifier.class;
        // Installed license state is kept under the user preferences node for this package.
        Preferences pre = Preferences.userNodeForPackage(clazz);
        // The keystore password doubles as the cipher password; the store is loaded as a resource
        // relative to this class, with no private key password since only the public key is read.
        CipherParam cipherParam = new DefaultCipherParam(keyStorePassword);
        KeyStoreParam pubStoreParam = new DefaultKeyStoreParam(clazz, publicStorePath, publicAlias, keyStorePassword, null);
        LicenseParam licenseParam = new DefaultLicenseParam(licenseSubject, pre, pubStoreParam, cipherParam);
        return licenseParam;
    }
}
