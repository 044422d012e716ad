/*
 * Keeps fixed guide-center content as composable lambdas in fields of a singleton object, so each
 * reference returns the same lambda instance. Two of them are 1dp placeholder boxes. The rest fill
 * a ColumnScope with rows: a loading title, application materials, post-approval settings,
 * workflow stages and submitted-material pills.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {

    @JvmField
    val lambda1: @Composable () -> Unit =
        @Composable {
            // An empty 1dp box draws nothing but still fills a slot that expects content.
            Box(modifier = Modifier.size(1.dp))
        }

    @JvmField
    val lambda2: @Composable ColumnScope.() -> Unit =
        @Composable {
            // The third parameter is passed by position as null, after the named title and meta
            // arguments.
            GuideSectionTitleRow(
                title = "正在进入向导中心",
                meta = "请稍候",
                null,
            )
        }

    @JvmField
    val lambda3: @Composable ColumnScope.() -> Unit =
        @Composable {
            GuideInfoRow("申请资料", "名称、简介、服务地区、服务语言与联系电话")
            GuideInfoRow("身份材料", "身份证明、无犯罪记录证明、基础作品或能代表服务能力的资料")
            GuideInfoRow("通过后补充", "时薪、可约时长、提前预约与取消规则")
        }

    @JvmField
    val lambda4: @Composable ColumnScope.() -> Unit =
        @Composable {
            GuideInfoRow("开通接单", "先完善接单设置，再进入完整向导中心")
            GuideInfoRow("经营", "维护资料、资质、服务包、日历和钱包")
            GuideInfoRow("履约", "查看订单、开始服务、完成服务、持续沟通")
            GuideInfoRow("收益", "查看待结算 / 可提现 / 累计提现与近期入账")
        }

    @JvmField
    val lambda5: @Composable ColumnScope.() -> Unit =
        @Composable {
            GuideSectionTitleRow(
                title = "审核通过后再补充",
                meta = "这些信息会在首次开通接单时一次完成",
                null,
            )
            // These rows list the settings that the meta text above says are completed on first
            // enabling order taking.
            GuideInfoRow("接单设置", "基础时薪、可约时长与提前预约规则")
            GuideInfoRow("取消规则", "用于报价、日历展示与预约边界控制")
        }

    @JvmField
    val lambda6: @Composable () -> Unit =
        @Composable {
            Box(modifier = Modifier.size(1.dp))
        }

    @JvmField
    val lambda7: @Composable ColumnScope.() -> Unit =
        @Composable {
            // Each pill pairs a short material label with its already-submitted status text.
            GuideApplicationMaterialPill("身份证明", "已提交身份证明")
            GuideApplicationMaterialPill("无犯罪记录", "已提交无犯罪记录证明")
            GuideApplicationMaterialPill("作品样张", "已提交作品资料")
        }
}
