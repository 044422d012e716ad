/*
 * Fixed list of legal documents, each pairing a display title with a relative public path. Every
 * path begins with /legal/ and ends with a slash.
 */
package com.talnovik.triptz.feature.appdocuments

enum class AppDocumentLink(
    val title: String,
    val publicPath: String,
) {
    PrivacyPolicy("隐私政策", "/legal/privacy-policy/"),
    UserServiceAgreement("用户服务协议", "/legal/user-service-agreement/"),
    MembershipServiceAgreement("会员服务协议", "/legal/membership-service-agreement/"),
    CommunityGuidelines("社区规范", "/legal/community-guidelines/"),
    ThirdPartySdkList("第三方 SDK 清单", "/legal/third-party-sdk-list/"),
    PersonalInformationList("个人信息收集清单", "/legal/personal-information-list/"),
    AccountDeletion("账号注销说明", "/legal/account-deletion/"),
    Contact("隐私与安全联系我们", "/legal/contact/"),
}
